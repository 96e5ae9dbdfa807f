/*
 * Gives a ready instance for a declaration id, and reads declarations by id, by type or as a
 * filtered page. It also adds, updates and removes declarations.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import java.util.List;

/**
 * The data sources declared in the system, by the id of their declaration, and their declarations.
 */
public interface DataSourceService {

    DataSourceInstance getDataSource(String declarationId);

    /**
     * Takes the id of a registered type, not of a declaration.
     */
    void invalidateDatasource(String dataSourceType);

    void addDeclaration(DataSourceDeclaration declaration);

    void updateDeclaration(DataSourceDeclaration declaration);

    void removeDeclaration(DataSourceDeclaration declaration);

    DataSourceDeclaration getDeclaration(String declarationId);

    List<DataSourceDeclaration> getDeclarations();

    List<DataSourceDeclaration> getDeclarations(String type);

    /**
     * Returns one page of declarations together with the count of all that match the filters.
     */
    CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination);
}
