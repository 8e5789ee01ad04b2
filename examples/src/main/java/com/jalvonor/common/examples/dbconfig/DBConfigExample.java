/*
 * Builds the Hibernate stack by hand from an AbstractDBConfig subclass: first a data source, then
 * a session factory over it, then a transaction manager over that factory. Each step takes the
 * product of the one before, so the order is fixed. It then runs one native query inside a
 * TransactionTemplate and closes the factory and the pool.
 */
package com.jalvonor.common.examples.dbconfig;

import com.jalvonor.common.db.config.AbstractDBConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * DB config example: settings db.host, db.instance, db.username, db.password (system properties or config.properties),
 * a data source, a session factory and a transaction manager, then one query in a transaction.
 */
public class DBConfigExample {

    /**
     * Empty subclass, so every setting and bean comes from AbstractDBConfig as it stands.
     */
    static class ExampleDBConfig extends AbstractDBConfig {
    }

    public static void main(String[] args) throws Exception {
        ExampleDBConfig config = new ExampleDBConfig();
        HikariDataSource dataSource;
        try {
            // The cast assumes a HikariDataSource; if an IllegalArgumentException is thrown, main
            // prints it and ends without building anything further.
            dataSource = (HikariDataSource) config.getDataSource();
        } catch (IllegalArgumentException e) {
            System.out.println(e);
            return;
        }
        LocalSessionFactoryBean factoryBean = (LocalSessionFactoryBean) config.getSessionFactory(dataSource);
        // Outside a Spring context nothing calls afterPropertiesSet, and without it getObject
        // returns null.
        factoryBean.afterPropertiesSet();
        SessionFactory sessionFactory = factoryBean.getObject();
        PlatformTransactionManager transactionManager = config.getTransactionManager(sessionFactory);

        Object[] row = new TransactionTemplate(transactionManager).execute(status -> (Object[]) sessionFactory
                .getCurrentSession().createNativeQuery("SELECT CURRENT_USER(), DATABASE(), VERSION()").getSingleResult());
        System.out.println("user, database, version: " + Arrays.toString(row));

        // The factory is closed before the pool, so sessions are released before their connections
        // go away.
        factoryBean.destroy();
        dataSource.close();
    }
}
