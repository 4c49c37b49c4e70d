/*
 * Stand-in for AndroidX Media3's DataSource.Factory, which no registry here serves.
 */
package datasource;

public interface DataSourceFactory {
    DataSource createDataSource();
}
