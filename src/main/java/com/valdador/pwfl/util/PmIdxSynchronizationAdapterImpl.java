/*
 * Copies a workflow process's context variables into the database with
 * CoreTools.SaveVariableValuesToDB, as the Spring service behind PmIdxSynchronizationAdapter.
 * synchronize opens a Shark transaction through SharkTransactionTemplate and does the process
 * lookup, the context read, the package lookup and the save inside its callback, so all of them
 * use the one SharkTransaction handed to that callback.
 */
package com.valdador.pwfl.util;

import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.workflow.rodo.service.PmIdxSynchronizationAdapter;

import java.util.HashMap;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;

@Service
public class PmIdxSynchronizationAdapterImpl implements PmIdxSynchronizationAdapter {

	private final static Logger log = LoggerFactory.getLogger(PmIdxSynchronizationAdapterImpl.class);

	public void synchronize(final String processId) {
		try {
			SharkTransactionTemplate jtt = new SharkTransactionTemplate();
			jtt.execute(new SharkTransactionCallbackWithoutResult() {

				@Override
				public void doInSharkTransactionWithoutResult(SharkTransaction shT, TransactionStatus ts)
						throws Exception {
					log.info("sProcessId :" + processId);

					WfProcess process = SharkUtils.getExecutionAdministration().getProcess(shT, processId);

					// The map stays empty when the process id matches no process; the package
					// lookup and the save below still run in that case, with a null process.
					HashMap processContext = new HashMap();
					if (process != null) {
						HashMap hmActivityContext = (HashMap) SharkFunctions.GetProcessContext(shT, process);
						processContext.putAll(hmActivityContext);
					}

					org.enhydra.shark.xpdl.elements.Package pkg = SharkFunctions.getPackageManager()
							.getPackageByWfProcess(shT, process);
					// The package is resolved from the same process, so the variables are saved
					// against that process's own definition.
					CoreTools.SaveVariableValuesToDB(shT, pkg, process, processContext);


				}

			});
		} catch (Throwable t) {
			throw t;
		}
	}

}
