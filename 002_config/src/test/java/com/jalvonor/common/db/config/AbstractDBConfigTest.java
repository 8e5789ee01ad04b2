/*
 * Runs AbstractDBConfig against a live database, configuring it only through system properties. A
 * setup step creates the test database and a user with all rights on it. Each test then sets db.*
 * properties, builds a Hikari data source and checks what it connects as. An after-each step
 * clears those properties so settings do not leak between tests. The tests cover plain and
 * prefixed keys, encrypted values, and which settings fall back to unprefixed keys.
 */
package com.jalvonor.common.db.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.support.TransactionTemplate;

/** Runs against the machine's MariaDB (localhost:3306, root without password); creates its own database and user. */
class AbstractDBConfigTest {
    private static final String HOST = "localhost:3306";
    private static final String DB = "dbconfig_test";
    private static final String USER = "dbconfig_test";
    private static final String PASSWORD = "Dbconfig-test-1";

    /**
     * Empty subclass, so the abstract config can be instantiated with a chosen key prefix.
     */
    static class DBConfig extends AbstractDBConfig {
        DBConfig(String prefix) {
            super(prefix);
        }
    }

    @BeforeAll
    static void createDatabaseAndUser() throws Exception {
        try (Connection root = DriverManager.getConnection("jdbc:mysql://" + HOST + "/?useSSL=false", "root", "");
             Statement st = root.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            // Dropping the user first means reruns start from a user with the known password.
            // Names are concatenated because SQL identifiers cannot be bound, while the password
            // goes in as a parameter.
            st.execute("DROP USER IF EXISTS '" + USER + "'@'%'");
            try (PreparedStatement ps = root.prepareStatement("CREATE USER '" + USER + "'@'%' IDENTIFIED BY ?")) {
                ps.setString(1, PASSWORD);
                ps.execute();
            }
            st.execute("GRANT ALL ON " + DB + ".* TO '" + USER + "'@'%'");
        }
    }

    @AfterEach
    void clearSettings() {
        // The prefix used in these tests, db.comm, also starts with "db.", so this single filter
        // removes both plain and prefixed keys.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("db."));
    }

    private static void set(String prefix, String key, String value) {
        // An empty prefix means the bare key; otherwise prefix and key are joined with a dot, e.g.
        // db.comm and db.host give db.comm.db.host.
        System.setProperty(prefix.isEmpty() ? key : prefix + "." + key, value);
    }

    private static void setRequired(String prefix) {
        set(prefix, "db.host", HOST);
        set(prefix, "db.instance", DB);
        set(prefix, "db.username", USER);
        set(prefix, "db.password", PASSWORD);
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "db.comm"})
    void queryRunsInTransaction(String prefix) throws Exception {
        setRequired(prefix);
        DBConfig config = new DBConfig(prefix);
        HikariDataSource dataSource = (HikariDataSource) config.getDataSource();
        FactoryBean<SessionFactory> factoryBean = config.getSessionFactory(dataSource);
        ((InitializingBean) factoryBean).afterPropertiesSet();
        try {
            SessionFactory sessionFactory = factoryBean.getObject();
            TransactionTemplate tx = new TransactionTemplate(config.getTransactionManager(sessionFactory));
            // getCurrentSession only works inside the transaction the template binds. The query
            // reports which database and account the pool really connected as.
            Object[] row = tx.execute(status -> (Object[]) sessionFactory.getCurrentSession()
                    .createNativeQuery("SELECT DATABASE(), CURRENT_USER()").getSingleResult());
            assertEquals(DB, row[0]);
            // CURRENT_USER returns user@host as the account was created, hence the '%' host.
            assertEquals(USER + "@%", row[1]);
        } finally {
            ((DisposableBean) factoryBean).destroy();
            dataSource.close();
        }
    }

    @Test
    void encryptedSettingsAreDecrypted() throws Exception {
        String cryptKey = "test-crypt-key";
        set("", "db.encrypt.key", cryptKey);
        set("", "db.host", encrypt(HOST, cryptKey));
        set("", "db.instance", encrypt(DB, cryptKey));
        set("", "db.username", encrypt(USER, cryptKey));
        set("", "db.password", encrypt(PASSWORD, cryptKey));
        // Every required setting is encrypted. The pool reporting the plain user name and handing
        // out a valid connection shows that each value was decrypted with db.encrypt.key.
        try (HikariDataSource dataSource = (HikariDataSource) new DBConfig("").getDataSource();
             Connection c = dataSource.getConnection()) {
            assertEquals(USER, dataSource.getUsername());
            assertTrue(c.isValid(5));
        }
    }

    @Test
    void prefixedRequiredSettingsOptionalOnesFallBack() {
        setRequired("");
        set("db.comm", "db.host", HOST);
        set("db.comm", "db.instance", DB);
        set("db.comm", "db.username", USER);
        // With the db.comm prefix, the missing prefixed password is not filled in from the
        // unprefixed one, and the error message names the prefix.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new DBConfig("db.comm").getDataSource());
        assertTrue(e.getMessage().contains("db.comm"), e.getMessage());

        set("db.comm", "db.password", PASSWORD);
        set("", "db.pool.maxActive", "3");
        // The pool size set without a prefix is still used for db.comm. The idle timeout, which is
        // set nowhere, comes out as 60000 ms.
        try (HikariDataSource dataSource = (HikariDataSource) new DBConfig("db.comm").getDataSource()) {
            assertEquals(3, dataSource.getMaximumPoolSize());
            assertEquals(60000, dataSource.getIdleTimeout());
        }
    }

    /**
     * Encrypts the way the config is expected to decrypt: the SHA-256 digest of the key cut to its
     * first 16 bytes as an AES-128 key, ECB mode with PKCS5 padding, Base64 output.
     */
    private static String encrypt(String plain, String cryptKey) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(cryptKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
