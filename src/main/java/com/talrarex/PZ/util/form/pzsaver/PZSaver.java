package com.talrarex.PZ.util.form.pzsaver;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.objects.CustomSaveResult;

import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

/**
 * A customer's hook into the goods-receipt (PZ) module: saves the receipts attached to a process's
 * activity (each a map of its columns) in the engine transaction. The module that loads these
 * hooks is not part of this program.
 */
public interface PZSaver {

	CustomSaveResult save(SharkTransaction st, String processId, String activityId, Configuration conf,
			List<Map<String, String>> attachedPZs) throws Exception;
}
