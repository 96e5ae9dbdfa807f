package com.valdador.pwfl.database.sequence;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Creates a sequence on a connection of its own, so that it stands (committed) for every
 * transaction that reads it next.
 */
@Service
public class SequenceServiceImpl implements SequenceService {

	@Override
	public void createSequence(String sequenceName, int startValue, int incrementValue) {
		new JdbcTemplate(DataSourceFactory.getDataSource())
				.execute(NativeDatabase.getImplementation().getCreateSequenceQuery(sequenceName, startValue, incrementValue));
	}
}
