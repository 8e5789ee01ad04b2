/*
 * Builds the database stack from flat configuration entries: a Hikari connection pool, Hibernate
 * properties, a Spring session factory bean and a Hibernate transaction manager. Each setting is
 * looked up first under the instance's prefix (for example "db.comm.db.host") and then, for the
 * typed helpers, under the bare key, before falling back to a default. getDataSource must run
 * before getTransactionManager, because it is what assigns txTimeout. getSessionFactory calls
 * getDBProperties itself, and both log the values they apply.
 */
package com.jalvonor.common.db.config;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.zaxxer.hikari.HikariDataSource;

import common.config.tools.config.ConfigAESTools;
import common.config.tools.config.ConfigTools3;

import java.sql.Connection;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Subclasses choose the configuration prefix through the constructor and call the public builders
 * in order: data source, then session factory, then transaction manager.
 */
public abstract class AbstractDBConfig {
    private final Logger logger = LoggerFactory.getLogger(AbstractDBConfig.class);

    // 数据库在config中的条目前缀，如"db.comm"
    protected String cfgNamePrefix = "";

    protected String driverClassName;

    /**
     * Hibernate settings, filled by getDBProperties on each call.
     */
    protected String dialect;
    protected String validationQuery;
    protected String hbm2ddlAuto;

    // 这两个参数用于控制和监控DB，预设为false
    protected boolean showSql;
    protected boolean generateStatistics;

    /**
     * Pool and timeout values, filled by getDataSource; until it runs they hold Java defaults (0).
     */
    protected int maxActive;
    protected int minIdle;

    protected long idleTimeout;
    protected int txTimeout;


    public AbstractDBConfig(){
        this.cfgNamePrefix = "";
    }

    /**
     * A null or empty name means keys are read unprefixed.
     */
    public AbstractDBConfig(String dbConfigName){
        this.cfgNamePrefix = dbConfigName;
    }


    /**
     * Host, instance, username and password come through getDBConfig, so they are decrypted when
     * an encryption key is configured and are never read from the unprefixed fallback.
     */
    public DataSource getDataSource() {
        // The key itself is read in plain text, with prefix fallback; an empty result makes
        // getDBConfig read the other entries unencrypted.
        String decryptKey = getStringConfig("db.encrypt.key", "");

        String host = getDBConfig("db.host", decryptKey);
        String dbInst = getDBConfig("db.instance", decryptKey);

        String username = getDBConfig("db.username", decryptKey);
        String password = getDBConfig("db.password", decryptKey);

        // All four connection values are required; if any is missing, no pool is built and the
        // exception below is thrown.
        if (!Strings.isNullOrEmpty(host) && !Strings.isNullOrEmpty(dbInst) &&
            !Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {

            String jdbcTpl = getStringConfig("db.jdbc.tpl",
                    "jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=utf8&autoReconnect=true&useSSL=false" +
                    "&serverTimezone=Asia/Shanghai");
            String dbUrl = String.format(jdbcTpl, host, dbInst);

            driverClassName = getStringConfig("db.driverClassName", "com.mysql.jdbc.Driver");

            validationQuery = getStringConfig("db.validationQuery", "SELECT 1");
            maxActive = getIntConfig("db.pool.maxActive", 50);
            minIdle = getIntConfig("db.pool.minIdle", 10);

            // Read as an int and widened to long; Hikari treats it as milliseconds, so the default
            // is one minute.
            idleTimeout = getIntConfig("db.pool.IdleTimeout", 60000);
            // Stored only for getTransactionManager, which passes it as seconds.
            txTimeout = getIntConfig("db.txTimeout", 1800);

            HikariDataSource datasource = new HikariDataSource();
            // Prefix "db.comm" gives the pool name "hikari-pool-db.comm"; with no prefix the name
            // is "hikari-pool-".
            datasource.setPoolName(String.format("hikari-pool-%s", Strings.nullToEmpty(cfgNamePrefix)));
            datasource.setJdbcUrl(dbUrl);
            datasource.setUsername(username);
            datasource.setPassword(password);
            datasource.setIdleTimeout(idleTimeout);
            datasource.setDriverClassName(driverClassName);
            // The validation query runs as init SQL on each new physical connection rather than as
            // a liveness test.
            datasource.setConnectionInitSql(validationQuery);
            datasource.setMinimumIdle(minIdle);
            datasource.setMaximumPoolSize(maxActive);

            // The password is set on the pool but left out of the log output.
            printHikariProperties(datasource);
            return datasource;
        }
        throw new IllegalArgumentException(String.format("Database[%s] does not have the proper configuration",
                cfgNamePrefix));
    }


    /**
     * Only dialect, hbm2ddlAuto and the two stat flags are configurable; the rest, including
     * READ_COMMITTED isolation and the disabled caches, are fixed.
     */
    public Properties getDBProperties(){
        Properties props = new Properties();
        dialect = getStringConfig("db.dialect", "org.hibernate.dialect.MySQL55Dialect");
        hbm2ddlAuto = getStringConfig("db.hbm2ddlAuto", "update");

        // 这两个参数可用来监控调试mysql的sql性能, 可以在配置中启用
        showSql = getBoolConfig("db.stat.showSql", false);
        generateStatistics = getBoolConfig("db.stat.generateStatistics", false);

        props.put("hibernate.dialect", dialect);
        props.put("hibernate.show_sql", showSql);
        props.put("hibernate.format_sql", false);
        props.put("hibernate.generate_statistics", generateStatistics);
        props.put("hibernate.hbm2ddl.auto", hbm2ddlAuto);

        /**
         * Isolation Level
         * 1 : read uncommitted
         * 2 : read committed. prevent dirty reads
         * 4 : repeatable read. prevent dirty read, non-repeatable read
         * 8 : serializable. prevent drity, non-repeatable, phantom read
         */
        props.put("hibernate.connection.isolation", Connection.TRANSACTION_READ_COMMITTED);
        props.put("hibernate.use_sql_comments", true);

        //hibernate-extension-ehcache-enable
        props.put("hibernate.cache.use_second_level_cache", false);
        props.put("hibernate.cache.use_query_cache",false);

        props.put("hibernate.connection.CharSet", "utf8");
        props.put("hibernate.connection.characterEncoding", "utf8");
        props.put("hibernate.connection.useUnicode", true);

        props.put("hibernate.autoReconnect", true);

        printHibernateProperties(props);
        return props;
    }

    /**
     * The returned bean is not yet initialised; Spring, or the caller, must complete it before a
     * SessionFactory can be obtained.
     */
    public FactoryBean<SessionFactory> getSessionFactory(DataSource dataSource) {
        LocalSessionFactoryBean sessionFactoryBean = new LocalSessionFactoryBean();

        // if user has defined packages for pojo, append with the common module
        String scanPackages = getStringConfig("db.scanPackages", "");
        String selfScanPackages = "com.jalvonor.common.db";

        // When enabled (the default), the common package is appended. "com.x.model" becomes
        // "com.x.model,com.jalvonor.common.db"; an empty value is turned into null, which
        // skipNulls drops, leaving only the common package.
        if (getBoolConfig("db.common.properties.enable", true)) {
            scanPackages = Joiner.on(",").skipNulls().join(
                    Strings.emptyToNull(scanPackages),
                    selfScanPackages
            );
        }

        // If the common package is disabled and nothing is configured, no packages are set for
        // scanning.
        if (!Strings.isNullOrEmpty(scanPackages)) {
            // The split does not trim, so spaces after commas stay in the package names.
            sessionFactoryBean.setPackagesToScan(scanPackages.split(","));
        }

        sessionFactoryBean.setHibernateProperties(getDBProperties());
        sessionFactoryBean.setDataSource(dataSource);

        return sessionFactoryBean;
    }

    /**
     * Uses the txTimeout captured by getDataSource; calling this first passes 0.
     */
    public PlatformTransactionManager getTransactionManager(SessionFactory sessionFactory) {
        HibernateTransactionManager transactionManager = new HibernateTransactionManager(sessionFactory);
        transactionManager.setDefaultTimeout(txTimeout);

        return transactionManager;
    }

    private void printHikariProperties(HikariDataSource datasource){
        if(Objects.isNull(datasource)){
            return;
        }

        logger.info("[Hikari]PoolName=[{}]", datasource.getPoolName());
        logger.info("[Hikari]JdbcUrl=[{}]", datasource.getJdbcUrl());
        logger.info("[Hikari]Username=[{}]", datasource.getUsername());
        logger.info("[Hikari]IdleTimeout=[{}]", datasource.getIdleTimeout());
        logger.info("[Hikari]DriverClassName=[{}]", datasource.getDriverClassName());
        logger.info("[Hikari]ConnectionInitSql=[{}]", datasource.getConnectionInitSql());
        logger.info("[Hikari]MinimumIdle=[{}]", datasource.getMinimumIdle());
        logger.info("[Hikari]MaximumPoolSize=[{}]", datasource.getMaximumPoolSize());
        logger.info("[Hikari]Catalog=[{}]", datasource.getCatalog());
        logger.info("[Hikari]ConnectionTimeout=[{}]", datasource.getConnectionTimeout());
        logger.info("[Hikari]ValidationTimeout=[{}]", datasource.getValidationTimeout());
    }
    private void printHibernateProperties(Properties props){
        if(Objects.isNull(props)){
            return;
        }
        props.forEach((k, v) -> {
            logger.info("[hibernate]{}=[{}]", k, v);
        });
    }

    /**
     * Reads only the prefixed key, with no unprefixed fallback. A non-empty cryptKey routes the
     * read through AES decryption.
     */
    public String getDBConfig(String configKey, String cryptKey) {
        String configItem = buildConfigKey(cfgNamePrefix, configKey);
        if (Strings.isNullOrEmpty(cryptKey)) {
            return ConfigTools3.getString(configItem);
        } else {
            return ConfigAESTools.getAESString(configItem, cryptKey);
        }
    }

    /**
     * Prefix "db.comm" and item "db.host" give "db.comm.db.host".
     */
    private String buildConfigKey(String configName, String configItem) {
        if (Strings.isNullOrEmpty(configName)) {
            return configItem;
        } else {
            return String.format("%s.%s", configName, configItem);
        }
    }


    /**
     * Order: prefixed key, then the bare key (only when a prefix exists), then the default. An
     * empty string counts as unset at each step.
     */
    protected String getStringConfig(String configItem, String defaultValue) {
        String key = buildConfigKey(cfgNamePrefix, configItem);

        String value = ConfigTools3.getString(key);
        if (Strings.isNullOrEmpty(value) && !Strings.isNullOrEmpty(cfgNamePrefix)) {
            value = ConfigTools3.getString(configItem);
        }

        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Same lookup order as getStringConfig, but here a missing value is detected as null from the
     * integer reader.
     */
    protected int getIntConfig(String configItem, int defaultValue) {
        String key = buildConfigKey(cfgNamePrefix, configItem);

        Integer value = ConfigTools3.getInt(key);
        if (Objects.isNull(value) && !Strings.isNullOrEmpty(cfgNamePrefix)) {
            value = ConfigTools3.getInt(configItem);
        }

        if (Objects.isNull(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Same lookup order, using the boolean reader; an explicit false is kept and does not fall
     * back.
     */
    protected boolean getBoolConfig(String configItem, Boolean defaultValue) {
        String key = buildConfigKey(cfgNamePrefix, configItem);

        Boolean value = ConfigTools3.getBoolean(key);
        if (Objects.isNull(value) && !Strings.isNullOrEmpty(cfgNamePrefix)) {
            value = ConfigTools3.getBoolean(configItem);
        }

        if (Objects.isNull(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }
}
