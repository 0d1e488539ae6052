/*
 * Keeps Hibernate second-level cache entries in a single relational table, with each row keyed by
 * a region name and the Java-serialized bytes of a cache key. prepareForUse must run first: it
 * reads the connection settings into instance fields and creates the table, and every later
 * operation opens a new connection from those fields. Each region, whether entity data, query
 * results or timestamps, gets its own JdbcStorageAccess, which limits every statement to its
 * region name. Reads and existence checks swallow failures and report a miss, while evictions
 * raise CacheException.
 */
package org.renvano.hibernate.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ignite.lang.IgniteExperimental;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.cfg.spi.DomainDataRegionBuildingContext;
import org.hibernate.cache.cfg.spi.DomainDataRegionConfig;
import org.hibernate.cache.spi.support.DomainDataStorageAccess;
import org.hibernate.cache.spi.support.RegionFactoryTemplate;
import org.hibernate.cache.spi.support.StorageAccess;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;

/**
 * Hibernate L2C region factory backed by a JDBC database.
 *
 * <p>This implementation uses plain JDBC to read/write a simple cache table,
 * and takes {@code hibernate.connection.url},
 * {@code hibernate.connection.username}, {@code hibernate.connection.password} and
 * {@code hibernate.connection.driver_class} from the Hibernate configuration.
 *
 * <p>The cache table is created on startup if it does not exist yet.
 */
@IgniteExperimental
public class RenvaNoJdbcRegionFactory extends RegionFactoryTemplate {
  private static final long serialVersionUID = 1L;

  private static final Logger LOG = Logger.getLogger(RenvaNoJdbcRegionFactory.class.getName());

  private static final String TABLE_NAME = "HIBERNATE_L2_CACHE";
  /**
   * The composite primary key lets a region hold each serialized key only once, which is why
   * putIntoCache deletes before it inserts instead of inserting blindly.
   */
  private static final String CREATE_TABLE_SQL =
          "CREATE TABLE IF NOT EXISTS HIBERNATE_L2_CACHE (" +
          "region VARCHAR NOT NULL, " +
          "cache_key VARBINARY NOT NULL, " +
          "cache_val VARBINARY, " +
          "PRIMARY KEY (region, cache_key))";

  private static final String SELECT_SQL =
          "SELECT cache_val FROM HIBERNATE_L2_CACHE WHERE region = ? AND cache_key = ?";

  private static final String INSERT_SQL =
          "INSERT INTO HIBERNATE_L2_CACHE (region, cache_key, cache_val) VALUES (?, ?, ?)";

  private static final String DELETE_KEY_SQL =
          "DELETE FROM HIBERNATE_L2_CACHE WHERE region = ? AND cache_key = ?";

  private static final String DELETE_REGION_SQL =
          "DELETE FROM HIBERNATE_L2_CACHE WHERE region = ?";

  /**
   * Selects a constant so that contains() only tests whether a row exists and never transfers the
   * stored value bytes.
   */
  private static final String EXISTS_SQL =
          "SELECT 1 FROM HIBERNATE_L2_CACHE WHERE region = ? AND cache_key = ?";

  /**
   * Only prepareForUse writes these, and openConnection reads them on every cache call, so they
   * stay null until prepareForUse has run.
   */
  private String connectionUrl;
  private String username;
  private String password;
  private String driverClass;

  @Override
  protected void prepareForUse(SessionFactoryOptions settings, Map<String, Object> configValues) {
    this.connectionUrl = configValue(configValues, "hibernate.connection.url");
    // configValues masks the credentials; the configuration service holds them unmasked.
    Map<String, Object> unmasked = settings.getServiceRegistry().getService(ConfigurationService.class).getSettings();
    this.username = configValue(unmasked, "hibernate.connection.username");
    this.password = configValue(unmasked, "hibernate.connection.password");
    this.driverClass = configValue(configValues, "hibernate.connection.driver_class");

    // The URL is the one required setting, and a missing or blank value aborts startup before any
    // connection is attempted.
    if (connectionUrl == null || connectionUrl.isBlank()) {
      throw new CacheException("Missing hibernate.connection.url for RenvaNoJdbcRegionFactory");
    }

    // A missing driver class is accepted, and DriverManager then has to locate a driver for the
    // URL by itself.
    if (driverClass != null && !driverClass.isBlank()) {
      try {
        Class.forName(driverClass);
      } catch (ClassNotFoundException ex) {
        throw new CacheException("Unable to load JDBC driver: " + driverClass, ex);
      }
    }

    // Ensure the cache table exists.
    try (Connection conn = openConnection();
         Statement st = conn.createStatement()) {
      st.execute(CREATE_TABLE_SQL);
    } catch (SQLException ex) {
      throw new CacheException("Failed to initialize RenvaNo L2 cache table", ex);
    }
  }

  @Override
  protected void releaseFromUse() {
    // noop
  }

  @Override
  protected DomainDataStorageAccess createDomainDataStorageAccess(DomainDataRegionConfig regionConfig,
                                                                  DomainDataRegionBuildingContext buildingContext) {
    // All three region kinds share one table and one storage class, so only the qualified region
    // name keeps their rows apart.
    return new JdbcStorageAccess(qualify(regionConfig.getRegionName()));
  }

  @Override
  protected StorageAccess createQueryResultsRegionStorageAccess(String regionName, SessionFactoryImplementor sessionFactory) {
    return new JdbcStorageAccess(qualify(regionName));
  }

  @Override
  protected StorageAccess createTimestampsRegionStorageAccess(String regionName, SessionFactoryImplementor sessionFactory) {
    return new JdbcStorageAccess(qualify(regionName));
  }

  /**
   * With no username, only the URL is passed, so any credentials must then be part of the URL. A
   * null password becomes an empty string because Properties rejects null values.
   */
  private Connection openConnection() throws SQLException {
    if (username == null || username.isBlank()) {
      return DriverManager.getConnection(connectionUrl);
    }
    Properties props = new Properties();
    props.setProperty("username", username);
    props.setProperty("password", password == null ? "" : password);
    // Alternative property names expected by some drivers
    props.setProperty("user", username);
    props.setProperty("pass", password == null ? "" : password);
    return DriverManager.getConnection(connectionUrl, props);
  }

  /**
   * A present value of any type is turned into text with String.valueOf, and an absent key yields
   * null.
   */
  private static String configValue(Map<?, ?> cfg, String key) {
    Object val = cfg.get(key);
    return val == null ? null : String.valueOf(val);
  }

  /**
   * A null input gives null, which callers read as a key that can never match. A non-serializable
   * object makes writeObject throw an IOException, and every caller catches that. Two keys match
   * in SQL only when their serialized bytes are identical.
   */
  private static byte[] serialize(Object value) throws IOException {
    if (value == null) {
      return null;
    }
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bos)) {
      out.writeObject(value);
      out.flush();
      return bos.toByteArray();
    }
  }

  /**
   * A null column value, which putIntoCache stores for a null value, maps back to null, so a
   * cached null and a missing row look the same to getFromCache.
   */
  private static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    if (bytes == null) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    }
  }

  private class JdbcStorageAccess implements DomainDataStorageAccess {
    private final String region;

    JdbcStorageAccess(String region) {
      this.region = region;
    }

    /**
     * Serializes the key, selects the value column for this region and key, and deserializes the
     * first row. Any failure, including a class that is missing on deserialization, is logged and
     * turned into a miss.
     */
    public Object getFromCache(Object key, SharedSessionContractImplementor session) {
      try {
        byte[] keyBytes = serialize(key);
        if (keyBytes == null) {
          return null;
        }
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(SELECT_SQL)) {
          ps.setString(1, region);
          ps.setBytes(2, keyBytes);
          try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
              return null;
            }
            return deserialize(rs.getBytes(1));
          }
        }
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "L2 cache read failed for region " + region, ex);
        return null;
      }
    }

    /**
     * synchronized locks only this region object, so it orders puts from threads that share it.
     * Reads and evictions do not take this lock.
     */
    public synchronized void putIntoCache(Object key, Object value, SharedSessionContractImplementor session) {
      try {
        byte[] keyBytes = serialize(key);
        // A null value still produces a row with a null cache_val, while a null key skips the
        // write entirely.
        byte[] valBytes = serialize(value);
        if (keyBytes == null) {
          return;
        }

        try (Connection conn = openConnection()) {
          // Delete first, then insert, in one transaction, to emulate an upsert
          conn.setAutoCommit(false);
          try (PreparedStatement del = conn.prepareStatement(DELETE_KEY_SQL)) {
            del.setString(1, region);
            del.setBytes(2, keyBytes);
            // Deleting zero rows is normal on the first write of a key, and the insert then adds
            // the row.
            del.executeUpdate();
          }
          try (PreparedStatement ins = conn.prepareStatement(INSERT_SQL)) {
            ins.setString(1, region);
            ins.setBytes(2, keyBytes);
            ins.setBytes(3, valBytes);
            ins.executeUpdate();
          }
          // Only this commit publishes the delete and the insert together. An exception before it
          // skips the commit and is logged below, so a put never throws to the caller.
          conn.commit();
        }
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "L2 cache write failed for region " + region, ex);
      }
    }

    public boolean contains(Object key) {
      try {
        byte[] keyBytes = serialize(key);
        if (keyBytes == null) {
          return false;
        }
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(EXISTS_SQL)) {
          ps.setString(1, region);
          ps.setBytes(2, keyBytes);
          try (ResultSet rs = ps.executeQuery()) {
            // A row counts as present even when its stored value is null.
            return rs.next();
          }
        }
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "L2 cache contains() failed for region " + region, ex);
        return false;
      }
    }

    /**
     * Removes every row of this region in one statement. Unlike reads, a failure here is rethrown
     * as CacheException.
     */
    public void evictData() {
      try (Connection conn = openConnection();
           PreparedStatement ps = conn.prepareStatement(DELETE_REGION_SQL)) {
        ps.setString(1, region);
        ps.executeUpdate();
      } catch (SQLException ex) {
        throw new CacheException("L2 cache region eviction failed for region " + region, ex);
      }
    }

    /**
     * Catches Exception rather than SQLException because serialize can also throw IOException, and
     * both are wrapped. A null key does nothing.
     */
    public void evictData(Object key) {
      try {
        byte[] keyBytes = serialize(key);
        if (keyBytes == null) {
          return;
        }
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(DELETE_KEY_SQL)) {
          ps.setString(1, region);
          ps.setBytes(2, keyBytes);
          ps.executeUpdate();
        }
      } catch (Exception ex) {
        throw new CacheException("L2 cache key eviction failed for region " + region, ex);
      }
    }

    /**
     * Nothing is held between calls, since each operation opens and closes its own connection.
     */
    public void release() {
      // JDBC connections are opened/closed per-operation; nothing to release globally.
    }
  }
}
