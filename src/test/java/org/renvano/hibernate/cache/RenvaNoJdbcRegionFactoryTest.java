/*
 * Exercises a JDBC-backed second-level cache region factory by booting Hibernate on named
 * in-memory H2 databases. Each test uses its own database name, so no test sees another's tables
 * or cache rows. Assertions use Hibernate statistics, the Cache API, direct storage access, and
 * row counts read from the HIBERNATE_L2_CACHE table over a separate JDBC connection. The failure
 * tests walk the exception cause chain to reach the CacheException thrown while the session
 * factory starts.
 */
package org.renvano.hibernate.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.spi.support.DirectAccessRegionTemplate;
import org.hibernate.cache.spi.support.StorageAccess;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.stat.Statistics;
import org.junit.jupiter.api.Test;

/** Boots Hibernate on in-memory H2 with the factory as its second-level cache. */
class RenvaNoJdbcRegionFactoryTest {
  /**
   * Hibernate and cacheRows use the same credentials, so both connections reach the same in-memory
   * database.
   */
  private static final String USER = "sa";
  private static final String PASSWORD = "secret";

  /**
   * READ_WRITE caching makes inserts, updates and finds of Item go through the entity region,
   * whose rows are counted under the class name.
   */
  @Entity(name = "Item")
  @Cacheable
  @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
  public static class Item {
    @Id
    Long id;
    String name;

    /**
     * Hibernate builds entities from database rows or cache entries through this public
     * no-argument constructor.
     */
    public Item() {
    }

    Item(Long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /**
   * DB_CLOSE_DELAY=-1 keeps the database alive after Hibernate's connections close, so cacheRows
   * still sees its tables; url("start") gives "jdbc:h2:mem:start;DB_CLOSE_DELAY=-1".
   */
  private static String url(String db) {
    return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
  }

  /**
   * Connection settings are left out here so the failure test can supply a datasource instead;
   * statistics back the hit and miss assertions.
   */
  private static Configuration configuration() {
    return new Configuration()
        .addAnnotatedClass(Item.class)
        .setProperty("hibernate.cache.region.factory_class", RenvaNoJdbcRegionFactory.class.getName())
        .setProperty("hibernate.cache.use_second_level_cache", "true")
        .setProperty("hibernate.cache.use_query_cache", "true")
        .setProperty("hibernate.generate_statistics", "true")
        .setProperty("hibernate.hbm2ddl.auto", "create");
  }

  private static SessionFactory boot(String db) {
    return configuration()
        .setProperty("hibernate.connection.url", url(db))
        .setProperty("hibernate.connection.username", USER)
        .setProperty("hibernate.connection.password", PASSWORD)
        .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        .buildSessionFactory();
  }

  /**
   * COUNT(*) always yields exactly one row, so the unchecked rs.next() is enough.
   */
  private static long cacheRows(String db, String region) throws Exception {
    try (Connection conn = DriverManager.getConnection(url(db), USER, PASSWORD);
         PreparedStatement ps = conn.prepareStatement(
             "SELECT COUNT(*) FROM HIBERNATE_L2_CACHE WHERE region = ?")) {
      ps.setString(1, region);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  /**
   * Each call opens a new session, so a hit can only come from the query cache and not from the
   * session.
   */
  private static List<Item> cachedQuery(SessionFactory sf) {
    return sf.fromSession(s -> s.createQuery("from Item order by id", Item.class).setCacheable(true).list());
  }

  @Test
  void startCreatesTheCacheTable() throws Exception {
    try (SessionFactory sf = boot("start")) {
      // The query would fail if the table were missing, so zero rows shows that startup created it
      // and left it empty.
      assertEquals(0, cacheRows("start", Item.class.getName()));
    }
  }

  @Test
  void startFailsWithoutUrlOrWithAnUnknownDriver() {
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL(url("noUrl"));
    ds.setUser(USER);
    ds.setPassword(PASSWORD);

    Configuration noUrl = configuration();
    // Hibernate takes its own connections from the datasource, so the only failure left is the
    // region factory's missing URL.
    noUrl.getProperties().put("hibernate.connection.datasource", ds);
    assertCacheException("Missing hibernate.connection.url", noUrl);

    Configuration badDriver = configuration()
        .setProperty("hibernate.connection.url", url("noUrl"))
        .setProperty("hibernate.connection.driver_class", "org.example.NoSuchDriver");
    badDriver.getProperties().put("hibernate.connection.datasource", ds);
    assertCacheException("Unable to load JDBC driver: org.example.NoSuchDriver", badDriver);
  }

  private static void assertCacheException(String messageStart, Configuration cfg) {
    // The cause chain is walked until a CacheException appears; if none is found, ex ends as null
    // and the message prints "null".
    Throwable ex = assertThrows(Exception.class, cfg::buildSessionFactory);
    while (ex != null && !(ex instanceof CacheException)) {
      ex = ex.getCause();
    }
    assertTrue(ex != null && ex.getMessage().startsWith(messageStart), String.valueOf(ex));
  }

  @Test
  void entitiesAreServedFromTheCacheInLaterSessions() throws Exception {
    try (SessionFactory sf = boot("entity")) {
      sf.inTransaction(s -> s.persist(new Item(1L, "first")));
      Statistics stats = sf.getStatistics();
      // Clearing after the persist keeps the write out of the hit and miss counts.
      stats.clear();

      assertEquals("first", sf.fromSession(s -> s.find(Item.class, 1L)).name);
      assertEquals(1, stats.getSecondLevelCacheHitCount());
      assertEquals(0, stats.getSecondLevelCacheMissCount());
      // Exactly one hit, no miss and one row mean the find was served from the entry that the
      // commit wrote.
      assertEquals(1, cacheRows("entity", Item.class.getName()));

      // Updating inside a transaction rewrites the cached entry, so the next find still reports no
      // miss.
      sf.inTransaction(s -> s.find(Item.class, 1L).name = "second");
      assertEquals("second", sf.fromSession(s -> s.find(Item.class, 1L)).name);
      assertEquals(0, stats.getSecondLevelCacheMissCount());
    }
  }

  @Test
  void queryResultsAreCachedUntilTheTableIsWritten() {
    try (SessionFactory sf = boot("query")) {
      sf.inTransaction(s -> s.persist(new Item(1L, "first")));
      Statistics stats = sf.getStatistics();
      // This first run fills the query cache and counts as a miss, so the stats are cleared after
      // it.
      cachedQuery(sf);
      stats.clear();

      assertEquals(1, cachedQuery(sf).size());
      assertEquals(1, stats.getQueryCacheHitCount());

      // Inserting into Item updates the timestamps region, which makes the cached result stale, so
      // the next run misses and reloads two rows.
      sf.inTransaction(s -> s.persist(new Item(2L, "second")));
      assertEquals(2, cachedQuery(sf).size());
      assertEquals(1, stats.getQueryCacheMissCount());
    }
  }

  @Test
  void concurrentTimestampPutsNeitherFailNorLeaveAGap() throws Exception {
    try (SessionFactory sf = boot("race")) {
      // The casts expose raw storage, so timestamps are written directly without any session or
      // transaction.
      StorageAccess timestamps = ((DirectAccessRegionTemplate) ((SessionFactoryImplementor) sf)
          .getCache().getTimestampsCache().getRegion()).getStorageAccess();
      List<LogRecord> warnings = new CopyOnWriteArrayList<>();
      Logger log = Logger.getLogger(RenvaNoJdbcRegionFactory.class.getName());
      // List.add returns true, so every record the factory logs is still published, and the list
      // records how many there were.
      log.setFilter(warnings::add);
      try {
        // Seeding the key first means any null read during the race shows the row was briefly
        // absent.
        timestamps.putIntoCache("Item", 0L, null);
        Runnable puts = () -> {
          for (long i = 1; i <= 300; i++) {
            timestamps.putIntoCache("Item", i, null);
          }
        };
        Thread a = new Thread(puts);
        Thread b = new Thread(puts);
        a.start();
        b.start();
        int misses = 0;
        // Reads run constantly while both threads write values 1 to 300 to the same key.
        while (a.isAlive() || b.isAlive()) {
          misses += timestamps.getFromCache("Item", null) == null ? 1 : 0;
        }
        a.join();
        b.join();
        assertEquals(0, misses);
        assertEquals(0, warnings.size());
      } finally {
        // The logger is shared across the JVM, so the filter is removed even if an assertion
        // fails.
        log.setFilter(null);
      }
    }
  }

  @Test
  void evictionRemovesOneEntryOrTheWholeRegion() {
    try (SessionFactory sf = boot("evict")) {
      sf.inTransaction(s -> {
        s.persist(new Item(1L, "first"));
        s.persist(new Item(2L, "second"));
      });
      org.hibernate.Cache cache = sf.getCache();
      assertTrue(cache.containsEntity(Item.class, 1L));

      cache.evictEntityData(Item.class, 1L);
      assertFalse(cache.containsEntity(Item.class, 1L));
      assertTrue(cache.containsEntity(Item.class, 2L));

      // Evicting with no id clears the whole Item region, including entries other than the one
      // removed before.
      cache.evictEntityData(Item.class);
      assertFalse(cache.containsEntity(Item.class, 2L));
    }
  }
}
