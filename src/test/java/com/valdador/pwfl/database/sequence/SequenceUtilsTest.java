package com.valdador.pwfl.database.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * A sequence that does not exist yet is made at its first use; the given start and increment
 * apply only then.
 */
class SequenceUtilsTest {

	@Test
	void aNewSequenceIsMadeAtItsFirstUse() {
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
			context.load("classpath:database-context.xml");
			context.registerBean(SequenceServiceImpl.class);
			context.refresh();
			String name = "seq_test_" + UUID.randomUUID().toString().replace("-", "");
			assertEquals(10, SequenceUtils.nextValue(name, 10, 5));
			assertEquals(15, SequenceUtils.nextValue(name, 1, 1));
			assertEquals(20, SequenceUtils.getNextSequenceValue(name));
		}
	}
}
