package common.config.tools.config.loader.json;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's common.config.tools.config.loader.json.JsonSerialize: reads a JSON file into the given type,
 * null when the file is missing or unreadable.
 */
public class JsonSerialize {
    private static final Logger logger = LoggerFactory.getLogger(JsonSerialize.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static Object loadJson(File file, TypeReference<?> typeReference) {
        try {
            return MAPPER.readValue(file, typeReference);
        } catch (IOException e) {
            logger.error("JSON file [{}] can't be loaded: {}", file, e.toString());
            return null;
        }
    }
}
