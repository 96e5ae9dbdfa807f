/*
 * Holds the settings a data source instance takes from its declaration and reads them with
 * defaults: a null cache or pagination flag counts as false, and a null expiry counts as zero.
 * Each IfEmpty setter fills its field only while it is still null. The filtered execute and both
 * getCountedData variants all end in the two-argument execute, which subclasses supply. Save,
 * update and delete throw UnsupportedOperationException naming the id unless a subclass overrides
 * them.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.Map;

import lombok.Getter;

/**
 * The base of the instances that data sources make: what its declaration says of it (id,
 * operation, semicolon replacement, caching) where the data source left it empty, and whether it
 * pages its data itself. Filters and counted reads go to execute unless the data source does more;
 * writing is refused unless it supports it.
 */
@Getter
public abstract class AbstractDataSourceInstance implements DataSourceInstance {

	private String dataSourceId;
	private DataSourceOperation dataSourceOperation;
	private String replaceSemicolonsChar;
	private Boolean allowCache;
	private Long cacheExpirationDelaySec;
	private Boolean supportsPagination;

	/**
	 * Drops the filters. A subclass that can filter overrides this method, and the filtered
	 * getCountedData then reaches that override.
	 */
	public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
		return execute(parameters, pagination);
	}

	@Override
	public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Pagination pagination) {
		return execute(parameters, pagination);
	}

	public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
		return execute(parameters, filters, pagination);
	}

	@Override
	public void save(Map<String, Object> data) {
		throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not insert");
	}

	@Override
	public void update(Map<String, Object> data) {
		throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not update");
	}

	@Override
	public void delete(Map<String, Object> data) {
		throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not delete");
	}

	/**
	 * A null value and false both read as false, so caching stays off unless it is explicitly
	 * true.
	 */
	public boolean isAllowCache() {
		return Boolean.TRUE.equals(allowCache);
	}

	public boolean isSupportsPagination() {
		return Boolean.TRUE.equals(supportsPagination);
	}

	/**
	 * A null delay reads as 0.
	 */
	public long getCacheExpirationDelaySec() {
		return cacheExpirationDelaySec == null ? 0 : cacheExpirationDelaySec;
	}

	public void setSupportsPagination(Boolean supportsPagination) {
		this.supportsPagination = supportsPagination;
	}

	/**
	 * A value the data source set first wins. For example, an id set by the data source itself is
	 * kept when the declaration's id is applied later.
	 */
	public void setDataSourceIdIfEmpty(String dataSourceId) {
		if (this.dataSourceId == null) {
			this.dataSourceId = dataSourceId;
		}
	}

	public void setDataSourceOperationIfEmpty(DataSourceOperation operation) {
		if (this.dataSourceOperation == null) {
			this.dataSourceOperation = operation;
		}
	}

	public void setDataSourceReplaceSemicolonsCharIfEmpty(String replaceSemicolonsChar) {
		if (this.replaceSemicolonsChar == null) {
			this.replaceSemicolonsChar = replaceSemicolonsChar;
		}
	}

	public void setDataSourceAllowCacheIfEmpty(Boolean allowCache) {
		if (this.allowCache == null) {
			this.allowCache = allowCache;
		}
	}

	public void setDataSourceCacheExpireDelayIfEmpty(Long cacheExpirationDelaySec) {
		if (this.cacheExpirationDelaySec == null) {
			this.cacheExpirationDelaySec = cacheExpirationDelaySec;
		}
	}
}
