/*
 * On Microsoft SQL Server only, checks that an empty database has one of the accepted collations.
 * Other database products and SQL Server databases that already contain tables pass unchecked.
 * validateDatabase takes a connection from DataSourceFactory, asks databaseIsEmpty, then reads the
 * catalog's collation and throws DatabaseException naming the accepted values when it does not
 * match.
 */
package com.talrarex.database;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import liquibase.exception.DatabaseException;

import org.apache.commons.lang3.EnumUtils;

public class DataBaseValidator {

  /**
   * Constant names must equal the collation text exactly, since EnumUtils.isValidEnum matches by
   * case-sensitive constant name and returns false for null.
   */
  private enum SupportedCollation {
    Polish_CI_AI,
    Polish_100_CI_AI,
    Polish_100_CI_AI_SC,
    Polish_100_CI_AI_SC_UTF8
  }

  public void validateDatabase() throws Exception {
    try (Connection connection = DataSourceFactory.getDataSource().getConnection()) {
      if (connection.getMetaData().getDatabaseProductName().equals("Microsoft SQL Server")) {
        String dataBaseName = connection.getCatalog();
        if (databaseIsEmpty(connection, dataBaseName)) {
          String sql = "SELECT convert(varchar(100),DATABASEPROPERTYEX(?,'collation')) AS Collation";
          try (PreparedStatement statement = connection.prepareStatement(sql)) {
          statement.setString(1, dataBaseName);
          ResultSet resultSet = statement.executeQuery();

          // Stays empty when the query returns no row, so the error message then shows a blank
          // collation.
          String collation = "";

          if (resultSet.next()) {
            collation = resultSet.getString("Collation");

            if (EnumUtils.isValidEnum(SupportedCollation.class, collation)) {
              return;
            }
          }

          // Joins the constant names, for example "Polish_CI_AI, Polish_100_CI_AI, ...".
          String supportedCollations = Arrays.stream(SupportedCollation.values())
                  .map(Enum::toString).collect(Collectors.joining(", "));

          throw new DatabaseException("Unsupported database collation value " + collation + ". Supported values: " + supportedCollations);
          }
        }
      }
    }
  }

  /**
   * Counts distinct table names in INFORMATION_SCHEMA.COLUMNS for the catalog, where zero means
   * empty. It throws if the count query returns no row.
   */
  private boolean databaseIsEmpty(Connection connection, String dataBaseName) throws SQLException {
    String sql = "SELECT COUNT(DISTINCT TABLE_NAME) as tables_count FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_CATALOG = ?;";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
    statement.setString(1, dataBaseName);
    ResultSet resultSet = statement.executeQuery();

    if (resultSet.next()) {
      return resultSet.getInt("tables_count") == 0;
    }
    }

    throw new SQLException("The result set checking whether the MSSQL database is empty has no current row.");
  }

}
