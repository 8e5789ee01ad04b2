/*
 * Search helpers with four jobs. They rewrite private SearchHits state (hit array, total hits, max
 * score) through Unsafe field offsets, and they call the client's search and bulk methods by
 * reflection in the signature that the Elasticsearch version on the classpath expects. They also
 * reshape query strings by normalising whitespace, dropping one short token, dropping numerals or
 * pulling out four-digit years. Smaller helpers extract highlighted terms and load properties
 * resources. The Unsafe instance is the only shared state, set once when the class loads.
 */
package com.jalvonor.common.search.sync.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.elasticsearch.Version;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.springframework.util.ObjectUtils;

import sun.misc.Unsafe;

public class SearchUtils {

  @SuppressWarnings("restriction")
  private static Unsafe unsafe;

  static {

    // theUnsafe is a private static field, so it is made accessible and read with a null receiver;
    // if this fails an Error is thrown and the class fails to initialise.
    try {
      Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      unsafe = (Unsafe)theUnsafe.get(null);
    } catch (NoSuchFieldException e) {
      throw new Error(e);
    } catch (IllegalAccessException ee) {
      throw new Error(ee);
    }
  }
  @SuppressWarnings("restriction")
  private static Unsafe getUnsafe() {
    return unsafe;
  }

  /**
   * 直接替换 SearchHits 内部的 hits 数组
   */
  public static void replaceHits(SearchHits target, Object[] newHits) throws NoSuchFieldException {
    // The field is looked up on SearchHits and the new reference is written at its offset, which
    // bypasses private and final. The array's runtime type must suit the field, since the raw
    // write checks no types.
    Field hitsField = SearchHits.class.getDeclaredField("hits");
    long histFieldOffset = unsafe.objectFieldOffset(hitsField);
    unsafe.putObject(target, histFieldOffset, newHits);
  }

  public static void replaceHits(SearchHits target, SearchHit[] newHits) throws NoSuchFieldException {
    Field hitsField = SearchHits.class.getDeclaredField("hits");
    long histFieldOffset = unsafe.objectFieldOffset(hitsField);
    unsafe.putObject(target, histFieldOffset, newHits);
  }

  /**
   * Each accessor below uses getDeclaredField on the target's runtime class, so a field inherited
   * from a superclass raises NoSuchFieldException. The field's type must match the accessor's
   * width (object, long or int).
   */
  public static void putObject(Object target, String fieldName, Object newValue) throws NoSuchFieldException {
    Field targetField = target.getClass().getDeclaredField(fieldName);
    long histFieldOffset = unsafe.objectFieldOffset(targetField);
    unsafe.putObject(target, histFieldOffset, newValue);
  }

  public static void putLong(Object target, String fieldName, long newValue) throws NoSuchFieldException {
    Field targetField = target.getClass().getDeclaredField(fieldName);
    long histFieldOffset = unsafe.objectFieldOffset(targetField);
    unsafe.putLong(target, histFieldOffset, newValue);
  }

  public static void putInt(Object target, String fieldName, int newValue) throws NoSuchFieldException {
    Field targetField = target.getClass().getDeclaredField(fieldName);
    long histFieldOffset = unsafe.objectFieldOffset(targetField);
    unsafe.putInt(target, histFieldOffset, newValue);
  }


  public static Object getObject(Object target, String fieldName) throws NoSuchFieldException {
    Field targetField = target.getClass().getDeclaredField(fieldName);
    long histFieldOffset = unsafe.objectFieldOffset(targetField);
    return unsafe.getObject(target, histFieldOffset);
  }

  public static long getLong(Object target, String fieldName) throws NoSuchFieldException {
    Field targetField = target.getClass().getDeclaredField(fieldName);
    long histFieldOffset = unsafe.objectFieldOffset(targetField);
    return unsafe.getLong(target, histFieldOffset);
  }

  public static int getInt(Object target, String fieldName) throws NoSuchFieldException {
    Field targetField = target.getClass().getDeclaredField(fieldName);
    long histFieldOffset = unsafe.objectFieldOffset(targetField);
    return unsafe.getInt(target, histFieldOffset);
  }

  @SuppressWarnings("unchecked")
  public static void replaceTotalHitsSize(SearchHits hits, long newTotalHits) throws NoSuchFieldException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // From 7.0.0 the count lives in the value field of the Lucene TotalHits object that
    // getTotalHits returns, so that object is changed rather than the SearchHits itself.
    if(Version.CURRENT.onOrAfter(Version.fromString("7.0.0"))){
      Field totalHitsField = Class.forName("org.apache.lucene.search.TotalHits").getDeclaredField("value");
      long totalHitsFieldOffset = unsafe.objectFieldOffset(totalHitsField);

      Method method = hits.getClass().getDeclaredMethod("getTotalHits");
      Object targetObject = method.invoke(hits);

      unsafe.putLong(targetObject, totalHitsFieldOffset, newTotalHits);
    }

    // Before 6.8.60 the count is a long field on SearchHits. Versions from 6.8.60 up to 7.0.0
    // match neither branch and are left unchanged.
    if(Version.CURRENT.before(Version.fromString("6.8.60"))) {
      Field totalHitsField = Class.forName("org.elasticsearch.search.SearchHits").getDeclaredField("totalHits");
      long totalHitsFieldOffset = unsafe.objectFieldOffset(totalHitsField);
      unsafe.putLong(hits, totalHitsFieldOffset, newTotalHits);
    }
  }

  @SuppressWarnings("unchecked")
  public static long getTotalHitsSize(SearchHits hits) throws NoSuchFieldException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // The version branches mirror replaceTotalHitsSize: from 7.0.0 the count is read from
    // TotalHits.value, and before 6.8.60 from SearchHits.totalHits.
    if(Version.CURRENT.onOrAfter(Version.fromString("7.0.0"))){
      Field totalHitsField = Class.forName("org.apache.lucene.search.TotalHits").getDeclaredField("value");
      long totalHitsFieldOffset = unsafe.objectFieldOffset(totalHitsField);

      Method method = hits.getClass().getDeclaredMethod("getTotalHits");
      Object targetObject = method.invoke(hits);

      return unsafe.getLong(targetObject, totalHitsFieldOffset);
    }

    if(Version.CURRENT.before(Version.fromString("6.8.60"))) {
      Field totalHitsField = Class.forName("org.elasticsearch.search.SearchHits").getDeclaredField("totalHits");
      long totalHitsFieldOffset = unsafe.objectFieldOffset(totalHitsField);
      return unsafe.getLong(hits, totalHitsFieldOffset);
    }

    // Reached only for versions from 6.8.60 up to 7.0.0.
    return 0;
  }

  public static void replaceMaxScore(SearchHits target, float newMaxScore) throws NoSuchFieldException {
    Field maxScoreField = SearchHits.class.getDeclaredField("maxScore");
    long maxScoreFieldOffset = unsafe.objectFieldOffset(maxScoreField);
    unsafe.putFloat(target, maxScoreFieldOffset, newMaxScore);
  }

  /**
   * Matches one or more whitespace or Unicode space-separator characters, such as the ideographic
   * space, so splitting on it collapses mixed runs.
   */
  public static final String REGEXP_SPACE_PATTERN = "([\\s\\p{Zs}])+";

  /**
   * Collects the lowercased text between each start and end tag. For "<em>Foo</em> x <em>Bar</em>"
   * with tags <em> and </em>, the first pass cuts "<em>Foo", strips the tags to get "foo", then
   * goes on with " x <em>Bar</em>" to get "bar". Each start tag needs an end tag after it, or
   * substring throws. The tags are used as regular expressions in replaceAll.
   */
  public static Set<String> findMatchStr(String hitWord,String startTag,String endTag){
    Set<String> retVal = new HashSet<>();
    int startIndex = hitWord.indexOf(startTag);
    int endIndex = hitWord.indexOf(endTag);
    if (startIndex == -1) {
      return retVal;
    }
    String realWord = hitWord.replaceAll(endTag, "").replaceAll(startTag,"");
    String operatedWord = hitWord;
    while (true) {
      String sub = operatedWord.substring(startIndex, endIndex);
      String nextSubWord = operatedWord.substring(endIndex + endTag.length());
      sub = sub.replaceAll(startTag,"");
      sub = sub.replaceAll(endTag,"");
      sub = sub.toLowerCase();
      retVal.add(sub);
      // The loop stops once the rest of the text has no start tag; repeated terms collapse in the
      // set.
      if (nextSubWord.indexOf(startTag) == -1) {
        break;
      } else {
        operatedWord = nextSubWord;
        startIndex = operatedWord.indexOf(startTag);
        endIndex = operatedWord.indexOf(endTag);
      }
    }
    return retVal;
  }

  public static SearchResponse search(RestHighLevelClient client, SearchRequest request) throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // Before 6.8.60 the client's search takes Header varargs, so it is called with an empty Header
    // array. Both the method and the request class are looked up by name, and exceptions from the
    // client arrive wrapped in InvocationTargetException.
    if(Version.CURRENT.before(Version.fromString("6.8.60"))){
      //低版本客户端的search方法以Header可变参数代替RequestOptions
      Class searchRequestClz = Class.forName("org.elasticsearch.action.search.SearchRequest");
      Method method = client.getClass().getDeclaredMethod("search", searchRequestClz,  Header[].class);
      return (SearchResponse) method.invoke(client, request, new Header[0]);
    }

    // For newer clients RequestOptions.DEFAULT is read reflectively and passed as the second
    // argument.
    Class<?> requestOptionsClz = Class.forName("org.elasticsearch.client.RequestOptions");
    Object defaultRequestOptions = requestOptionsClz.getField("DEFAULT").get(requestOptionsClz);
    Class searchRequestClz = Class.forName("org.elasticsearch.action.search.SearchRequest");
    Method method = client.getClass().getDeclaredMethod("search", searchRequestClz, requestOptionsClz);
    return (SearchResponse) method.invoke(client, request, defaultRequestOptions);
  }

  /**
   * Works the same way as search, but calls bulk with a BulkRequest.
   */
  public static BulkResponse bulk(RestHighLevelClient client, BulkRequest request) throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    if(Version.CURRENT.before(Version.fromString("6.8.60"))){

      Class bulkRequestClz = Class.forName("org.elasticsearch.action.bulk.BulkRequest");
      Method method = client.getClass().getDeclaredMethod("bulk", bulkRequestClz,  Header[].class);
      return (BulkResponse) method.invoke(client, request, new Header[0]);
    }

    Class<?> requestOptionsClz = Class.forName("org.elasticsearch.client.RequestOptions");
    Object defaultRequestOptions = requestOptionsClz.getField("DEFAULT").get(requestOptionsClz);
    Class bulkRequestClz = Class.forName("org.elasticsearch.action.bulk.BulkRequest");
    Method method = client.getClass().getDeclaredMethod("bulk", bulkRequestClz, requestOptionsClz);
    return (BulkResponse) method.invoke(client, request, defaultRequestOptions);
  }

  /**
   * Returns false for every input.
   */
  public static Boolean hashInvalidWord(String q) {
    return false;
  }

  public static String rebuildQ(String q) {
    if (StringUtils.isEmpty(q)) {
      return q;
    }
    StringBuilder sb = new StringBuilder();
    for (String s : q.trim().split(REGEXP_SPACE_PATTERN)) {
      sb.append(s).append(" ");
    }
    return sb.toString().trim();
  }

  /**
   * Hyphens become spaces, then the last inner token (neither first nor last) that is at most two
   * characters and ends with "." is dropped. For "John A. Smith" the token lengths sum to 11,
   * which meets the 10 minimum, so "A." is dropped and "John Smith " is returned with a trailing
   * space.
   */
  public static String tryToMissWord(String q){
    q = q.replaceAll("-", " ").trim();
    String[] newQs = q.split(REGEXP_SPACE_PATTERN);
    int willRemovedIndex = -1;
    int totalCharsLen = 0;

    for(String k : newQs){
      totalCharsLen += k.length();
    }

    for(int index =1; index < newQs.length-1; index++){
      if(newQs[index].length() <= 2 && newQs[index].endsWith(".")){
        willRemovedIndex = index;
      }
    }

    StringBuffer buffer = new StringBuffer();
    // Below 10 token characters the hyphen-replaced, trimmed query is returned, and no token is
    // dropped.
    if(totalCharsLen >= 10){
      for(int index =0; index < newQs.length; index ++){
        if(index != willRemovedIndex){
          buffer.append(newQs[index]).append(" ");
        }
      }
      q = buffer.toString();
    }

    return q;
  }

  /**
   * Picks one token to drop, judged by its length after StringUtils.delPunct. The running minimum
   * starts at 100 and only a strictly shorter candidate replaces it, so ties keep the earliest.
   */
  public static String tryToMissWordByLooseRule(String q){
    q = q.replaceAll("-", " ").trim();
    String[] newQs = q.split(REGEXP_SPACE_PATTERN);
    int len = 100;
    int minLenIndex = -1;
    int totalCharsLen = 0;
    String tempStr = "";

    for(int index =0; index < newQs.length; index ++){
      tempStr = StringUtils.delPunct(newQs[index]);
      // A token qualifies if its stripped length is below the minimum and either its raw length is
      // at most two, or its raw length is at most three and its stripped length is at least 75% of
      // the minimum.
      if(tempStr.length() < len && (newQs[index].length()<=2 ||(tempStr.length() >= len * 0.75f && newQs[index].length()<=3))){
        len = tempStr.length();
        minLenIndex = index;
      }
      totalCharsLen += newQs[index].length();
    }
    // The total counts raw token characters without spaces, so "ab cd" (4) is returned only
    // hyphen-replaced and trimmed.
    if(minLenIndex >= 0 && totalCharsLen >= 7){
      StringBuilder stringBuilder =new  StringBuilder();
      for(int index =0; index < newQs.length; index ++){
        if(index != minLenIndex){
          stringBuilder.append(newQs[index]).append(" ");
        }
      }
      q = stringBuilder.toString().trim();
    }
    return q;
  }

  /**
   * Runs the same steps as tryToMissWordByLooseRule, so both return equal results for equal input.
   */
  public static String tryToMissWordBak(String q){
    q = q.replaceAll("-", " ").trim();
    String[] newQs = q.split(REGEXP_SPACE_PATTERN);
    int len = 100;
    int minLenIndex = -1;
    int totalCharsLen = 0;
    String tempStr = "";

    for(int index =0; index < newQs.length; index ++){
      tempStr = StringUtils.delPunct(newQs[index]);
      if(tempStr.length() < len && (newQs[index].length()<=2 ||(tempStr.length() >= len * 0.75f && newQs[index].length()<=3))){
        len = tempStr.length();
        minLenIndex = index;
      }
      totalCharsLen += newQs[index].length();
    }
    if(minLenIndex >= 0 && totalCharsLen >= 7){
      StringBuilder stringBuilder =new  StringBuilder();
      for(int index =0; index < newQs.length; index ++){
        if(index != minLenIndex){
          stringBuilder.append(newQs[index]).append(" ");
        }
      }
      q = stringBuilder.toString().trim();
    }
    return q;
  }

  /**
   * A query of fewer than two tokens yields "".
   */
  public static String delNumStr(String q, int mainWordMinLen){
    String[] newQs = q.trim().split(REGEXP_SPACE_PATTERN);
    if (newQs.length < 2)
      return "";

    // Tokens are compared whole, so "12" or "2nd" stays, while "2", "II" and "x" are dropped.
    String[] number = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "Ⅰ", "Ⅱ", "Ⅲ",
        "Ⅳ", "Ⅴ", "Ⅵ", "Ⅶ", "Ⅷ", "Ⅸ", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "X",
        "x", "IX" };

    StringBuilder sb = new StringBuilder();
    for (String s : newQs) {
      if (!ObjectUtils.containsElement(number, s)) {
        sb.append(s).append(" ");
      }
    }
    String st = sb.toString().trim();
    // For "Rocky II" this returns "Rocky"; for "Go 2" the remainder "Go" is under three
    // characters, so the result is "".
    if (st.length() >= 3) {
      return st;
    } else {
      return "";
    }

  }

  /**
   * Same two-step lookup as the config loader, but relative to the caller's class; a miss throws a
   * plain Exception.
   */
  private static InputStream getConfigStream(String resource, Class clazz) throws Exception{
    InputStream configStream = clazz.getResourceAsStream(resource);
    if (configStream == null) {
      configStream = clazz.getClassLoader().getParent().getResourceAsStream(resource);
    }
    if (configStream == null) {
      throw new Exception("Cannot find " + resource + " !!!");
    }
    return configStream;
  }
  /**
   * The stream is closed after loading, and the raw Properties are returned.
   */
  public static final Properties initFromConfig(String configResource, Class clazz) throws Exception{
    try (
        InputStream stream = getConfigStream(configResource, clazz)
    ) {
      return initFromConfig(stream);
    }
  }
  private static final Properties initFromConfig(InputStream stream) throws Exception{
    final Properties properties = new Properties();
    properties.load(stream);
    return properties;
  }

  public static Map<String,List<String>> splitByYear(String q){
    Map<String,List<String>> values = new HashMap<>();
    if(StringUtils.isEmpty(q)){
      return values;
    }
    // Matches digit runs that start with 19 or with 20 to 99 and have at least one more digit;
    // only matches of exactly four digits count as years. In "Olympics 2008 Beijing", "2008" is
    // kept, while the longer run "20081" would be rejected.
    String yearAnyWhereRegexp = "(19|[2-9][0-9])\\d+";
    Matcher matcher = Pattern.compile(yearAnyWhereRegexp).matcher(q);
    Set<String> yearList = new HashSet<>();
    List<String> keywords = new ArrayList<>();
    while(matcher.find()){
      String mayYear = matcher.group();
      if(mayYear.length()==4 ){
        yearList.add(mayYear);
      }
    }
    // Years are all digits, so using them as regular expressions removes each literal occurrence.
    for(String year : yearList){
      q = q.replaceAll(year,"");
    }
    // If what remains is at most one character, an empty map is returned, and any found years are
    // discarded.
    if(q.trim().length() <=1 ){
      return values;
    }

    keywords.add(q.trim());
    values.put("keywords",keywords);
    // The year list takes HashSet order, so its order is not fixed. The keyword keeps the inner
    // spaces left by removal, as in "Olympics  Beijing".
    values.put("years", new ArrayList<>(yearList));

    return values;
  }

}
