/*
 * Tests StoredProcessHandler on a query whose information map has a run stored process rule. setUp
 * creates a "Prepare Sales" stored process in the repository's folder and gives it a REGION text
 * prompt with a default of East. It then builds a map over the first table of the first Foundation
 * library, adds the rule, and sets REGION to West on the query's prompt values. The stored process
 * usage version then selects the run path. One test checks the PROC STP text in the log; the other
 * sets a server that fails and checks the raised error and log.
 */
package com.ralnoro.iquery.dataretrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.impl.RunStoredProcessImpl;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.storedprocess.Execution2;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A map names a stored process with a REGION parameter; the handler runs it for a query of the map. */
class StoredProcessHandlerTest
{
	private TestRepository repo;
	private StoredProcess storedProcess;
	private DataSelection query;

	@BeforeEach
	void setUp() throws Exception
	{
		repo = new TestRepository();
		// (also in the stand-in's SmartObjects.properties, which a flattened class path may hide)
		MetadataServer.registerSmartObjectClass("StoredProcess", StoredProcess.class);
		// Creates the metadata entity of the stored process and lists it among the logical
		// server's compute tasks. The store is updated before the StoredProcess object is made
		// from the entity.
		CMetadata entity = repo.metadataServer().getFactory().createComplexMetadataObject(repo.store(), null,
				"Prepare Sales", "ClassifierMap", repo.mdServer().getFoundationShortId());
		entity.setAttribute("PublicType", "StoredProcess");
		repo.logicalServer().getComputeTasks().add(entity);
		repo.store().updatedMetadataAll();
		storedProcess = (StoredProcess) repo.metadataServer().factoryProcess(entity);
		repo.folder().addItem(storedProcess);
		PromptGroup prompts = new PromptGroup();
		TextDefinition region = new TextDefinition("REGION");
		region.setDefaultValue("East");
		prompts.addPromptDefinition(region);
		// The REGION prompt exists only on the stored process, and the query gets it through the
		// map's rule.
		storedProcess.setPrompts(prompts);

		IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
		InformationMap map = InformationMapFactory.getInstance().newInformationMap(repo.session(), service);
		SASLibrary library = (SASLibrary) service.getSchemas(repo.session(), "Foundation", SASLibrary.class).get(0);
		map.addDataSource(map.newDataSourceTable((RelationalServer) service.getSoftwareServers(repo.session(),
				List.of(RelationalServer.class)).get(0), library, library.getAccessibleTables().get(0)));
		RunStoredProcessImpl rule = (RunStoredProcessImpl) map.newRunStoredProcess();
		rule.setStoredProcess(new JFSStoredProcess(storedProcess));
		map.addBusinessRule(rule);
		query = DataSelectionFactory.newDataSelection(map);
		PromptValuesInterface values = query.getPromptValues();
		// West overrides the prompt's default of East, so each test can check that the query's
		// value is the one passed to the stored process.
		values.setPromptValue(values.getPromptDefinition("REGION", true), "West");
	}

	@AfterEach
	void tearDown() throws Exception
	{
		repo.close();
	}

	private ExecutionContext workspaceContext()
	{
		// Builds a new context on each call, with a default RetrievalPolicy and the repository's
		// workspace, where the handler submits its code.
		ExecutionContext context = new ExecutionContext(new RetrievalPolicy());
		context.setWorkspace(repo.workspace());
		return context;
	}

	@Test
	void storedProcessOfTheMapIsSubmittedWithTheQueryParameterAsProcStp() throws Exception
	{
		// With this usage version the handler writes a PROC STP step for the workspace, and its
		// log text is checked below.
		storedProcess.setUsageVersion(StoredProcessInterface.NINETHREE_VERSION);
		StoredProcessHandler handler = new StoredProcessHandler(query);
		assertTrue(handler.hasStoredProcess());
		handler.executeStoredProcesses(workspaceContext());

		String log = handler.getLastLog();
		assertTrue(log.contains("PROC STP program='/BIP Tree/Shared Data/Prepare Sales';"), log);
		// The parameter carries the query's value West, not the prompt's default.
		assertTrue(log.contains("inputParam REGION='West';"), log);
	}

	@Test
	void failedRunThroughTheStoredProcessServiceRaisesItsErrors() throws Exception
	{
		// With this usage version the run goes through the server set below, whose function stands
		// in for the stored process service run.
		storedProcess.setUsageVersion(StoredProcessInterface.NINETWO_VERSION);
		storedProcess.setServer((LogicalServerInterface) repo.metadataServer().factoryProcess(repo.logicalServer()),
				(sp, options, connection) -> {
					// Reads REGION from the stored process's prompt values at run time, so the log
					// and error show the value that the handler passed in.
					Object region = sp.getPromptValues().getPromptValues().get("REGION");
					String error = "ERROR: No sales for region " + region + ".";
					return new Execution2(4, 8, List.of("NOTE: REGION=" + region, error),
							new com.ralnoro.services.storedprocess.ExecutionException(error));
				});
		StoredProcessHandler handler = new StoredProcessHandler(query);
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> handler.executeStoredProcesses(workspaceContext()));
		// The handler's message is a fixed sentence followed by the ERROR line from the run's log.
		assertEquals("The stored process ended with errors.\nERROR: No sales for region West.", e.getMessage());
		// The last log holds the run's log lines, each followed by a newline.
		assertTrue(handler.getLastLog().startsWith("NOTE: REGION=West\nERROR: No sales for region West.\n"), handler.getLastLog());
	}
}
