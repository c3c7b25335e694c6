package com.melnelor.bdf.base.data;

import java.sql.CallableStatement;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.resource.jdbc.spi.PhysicalConnectionHandlingMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's DAO: native SQL and procedure calls through Hibernate. Every
 * dbName is served by the application's one datasource. The plain forms run in the Spring
 * transaction in progress or, with none, take effect at once; the local forms run in a session and
 * transaction of their own, committed before they return.
 */
@Component
public class HibernateDao {

    @Autowired
    private EntityManagerFactory entityManagerFactory;

    /** The transaction's session or, with none, one that hands its connection back after each statement. */
    public Session getSession(String dbName) {
        EntityManager entityManager = EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);
        if (entityManager != null) {
            return entityManager.unwrap(Session.class);
        }
        return entityManagerFactory.unwrap(SessionFactory.class).withOptions()
                .connectionHandlingMode(PhysicalConnectionHandlingMode.DELAYED_ACQUISITION_AND_RELEASE_AFTER_STATEMENT).openSession();
    }

    /** A new session, which the caller closes. */
    public Session getLocalSession(String dbName) {
        return entityManagerFactory.unwrap(SessionFactory.class).openSession();
    }

    public void executeSql(String dbName, String sql, Map<String, Object> args) {
        update(getSession(dbName), sql, args);
    }

    public void executeSql(String dbName, String sql, Object[] args) {
        update(getSession(dbName), sql, args);
    }

    public void localExecuteSql(String dbName, String sql, Map<String, Object> args) {
        inLocalTransaction(dbName, session -> update(session, sql, args));
    }

    public void localExecuteSql(String dbName, String sql, Object[] args) {
        inLocalTransaction(dbName, session -> update(session, sql, args));
    }

    public void callProcedure(String dbName, String sql, Object[] args) {
        call(getSession(dbName), sql, args);
    }

    public void localCallProcedure(String dbName, String sql, Object[] args) {
        inLocalTransaction(dbName, session -> call(session, sql, args));
    }

    private void inLocalTransaction(String dbName, Consumer<Session> work) {
        try (Session session = getLocalSession(dbName)) {
            Transaction transaction = session.beginTransaction();
            try {
                work.accept(session);
                transaction.commit();
            } catch (RuntimeException e) {
                transaction.rollback();
                throw e;
            }
        }
    }

    /** Named parameters from a map, or positional ones from an array. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void update(Session session, String sql, Object args) {
        NativeQuery query = session.createNativeQuery(sql);
        if (args instanceof Map) {
            setParameters(query, (Map<String, Object>) args);
        } else if (args != null) {
            Object[] values = (Object[]) args;
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i]);
            }
        }
        query.executeUpdate();
    }

    /** Binds each value by name; a Collection or array value binds a list. */
    @SuppressWarnings("rawtypes")
    public static void setParameters(NativeQuery query, Map<String, Object> args) {
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Collection) {
                query.setParameterList(entry.getKey(), (Collection) value);
            } else if (value instanceof Object[]) {
                query.setParameterList(entry.getKey(), (Object[]) value);
            } else {
                query.setParameter(entry.getKey(), value);
            }
        }
    }

    private static void call(Session session, String sql, Object[] args) {
        session.doWork(connection -> {
            try (CallableStatement statement = connection.prepareCall(sql)) {
                for (int i = 0; args != null && i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                statement.execute();
            }
        });
    }
}
