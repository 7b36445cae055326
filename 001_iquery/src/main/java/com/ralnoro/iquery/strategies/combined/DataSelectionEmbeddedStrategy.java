/*
 * Runs a data selection that may carry embedded query data. On each call it chooses between the
 * embedded query (the "fastest" path) and the selection's own underlying strategy (the "freshest"
 * path), then delegates to a query connector. The choice works by temporarily rewriting the
 * selection's strategy class name. Each of the three query methods saves the old name first and
 * restores it in a finally block, so the selection is left unchanged even when the call throws.
 * The computational locale and stored-process names set on this strategy are passed on to the
 * connector, the result set and the code generator.
 */
package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.SimpleQueryConnector;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.Guid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataSelectionEmbeddedStrategy implements StrategyInterface, OverrideLocaleInterface, InstructionInterface, OverrideStpNamesInterface {
    /** specified locale to run in */
    Locale _computationLocale = null;
    /**
     * Null until setStpNames is called; it is passed on as-is, so a null value reaches the
     * connector and the generator too.
     */
    private StpNames _stpNames = null;

    private static final Logger _logger = Logger.getLogger(DataSelectionEmbeddedStrategy.class);

    public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {
        ResultSetInterface rs;
        checkValid(businessQuery);
        SimpleQueryConnector queryConnector = new SimpleQueryConnector();
        queryConnector.setComputationalLocale(this.getComputationalLocale());
        queryConnector.setStpNames(this.getStpNames());
        DataSelectionWithEmbeddedInterface ds = (DataSelectionWithEmbeddedInterface)businessQuery;
        // Saved so the finally block can put it back after selectBusinessQueryToUse has
        // overwritten it.
        String previousStrategy = ds.retrieveStrategyClassName();
        BusinessQuery businessQueryToUse = null;

        try {
            businessQueryToUse = selectBusinessQueryToUse(retrievalPolicy, ds, businessQueryToUse);

            // The connector receives a new policy built from the caller's, with its value forced
            // to 0. The fast-or-fresh choice has already been made here, so the connector runs the
            // chosen query as given.
            RetrievalPolicy alwaysFreshest = new RetrievalPolicy(retrievalPolicy);
            alwaysFreshest.setPolicyValue(0);
            List tempList = new ArrayList();
            tempList.add(businessQueryToUse);
            Map resultMap = queryConnector.retrieveQueryResultMap(tempList, alwaysFreshest);
            // The result is looked up by the data selection's ID even when the embedded query ran,
            // because the embedded query is given the same ID as the selection. If the map has no
            // entry for that ID, rs is null and null is returned.
            rs = (ResultSetInterface)resultMap.get(ds.getID());

            Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(businessQueryToUse, this);
            // Only updatable result sets receive the effective locale and the stored-process
            // names; any other result set is returned untouched.
            if (rs instanceof ResultSetUpdateInterface) {
               ((ResultSetUpdateInterface)rs).setComputationalLocale(effectiveComputationLocale);

               StpNames stpNames = queryConnector.getStpNames();
               ((ResultSetUpdateInterface)rs).setStpNames(stpNames);
            }
        } finally {
            ds.setStrategyClassName(previousStrategy);
        }

        return rs;
    }

    /**
     * Policy value 1 with valid embedded data returns the embedded XMLIntelligentQuery and sets
     * the strategy name to the fastest strategy. Policy 1 without valid embedded data finds a null
     * fastest strategy and falls through to the freshest path. Both callers pass null as the third
     * argument, so a value such as 0 or 2 also ends on the freshest path, returning ds itself with
     * the base strategy name.
     */
    private BusinessQuery selectBusinessQueryToUse(RetrievalPolicy retrievalPolicy, DataSelectionWithEmbeddedInterface ds, BusinessQuery businessQueryToUse) {
        if (retrievalPolicy.getPolicyValue() == 1) {
            String strategyClass = ds.getFastestStrategy();
            if (strategyClass != null) {
                // keep the strategy current
                ds.setStrategyClassName(strategyClass);
                businessQueryToUse = ds.getXMLIntelligentQuery();
            }
        }

        if (retrievalPolicy.getPolicyValue() == 0 || businessQueryToUse == null ) {
            String strategyClass = ds.getFreshestStrategy();
            ds.setStrategyClassName(strategyClass);
            businessQueryToUse = ds;
        }
        return businessQueryToUse;
    }

    /**
     * The type is checked first, so the cast in each caller is safe. An empty reason list returns
     * normally. Otherwise each reason is logged at ERROR level, and then one exception is thrown
     * that carries the formatted message and the full list of reasons.
     */
    private void checkValid(BusinessQuery businessQuery) throws IntelligentQueryException {
        if (!(businessQuery instanceof DataSelectionWithEmbeddedInterface)) {
            throw new IntelligentQueryException(IQDataServicesResourceBundle.getStringResource("DataSelectionEmbeddedStrategy.checkValid.wrongquerytype.txt"));
        }

        List<Reason> reasons = businessQuery.getReasonsNotValid();
        if (reasons.isEmpty() == false ) {
            for (Iterator <Reason> ritr = reasons.iterator(); ritr.hasNext();) {
                Reason reason = ritr.next();
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(reason.getReasonString());
                }
            }
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("DataSelectionEmbeddedStrategy.checkValid.invalidquery.txt");
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, true);
            IntelligentQueryException iqe = new IntelligentQueryException(reasonListFormatter, reasons);
            throw iqe;
        }
    }

    /**
     * Always uses the freshest path and ignores any embedded data, so the returned text is the
     * underlying strategy's physical query.
     */
    public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
        checkValid(businessQuery);
        DataSelectionWithEmbeddedInterface ds = (DataSelectionWithEmbeddedInterface)businessQuery;
        String previousStrategy = ds.retrieveStrategyClassName();
        ds.setStrategyClassName(ds.getFreshestStrategy());
        BusinessQuery freshestBQ = ds;
        try {
            QueryConnector qc = new QueryConnector();
            return qc.getPhysicalQuery(freshestBQ);
        } finally {
            ds.setStrategyClassName(previousStrategy);
        }
    }

    /**
     * No validity check runs here, so the cast on the next lines relies on the caller passing a
     * DataSelectionWithEmbeddedInterface. The selection rules are the same as in
     * retrieveResultSet, but the caller's policy is used unchanged.
     */
    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {
        String returnValue = null;
        QueryConnector queryConnector = new QueryConnector();
        DataSelectionWithEmbeddedInterface ds = (DataSelectionWithEmbeddedInterface)businessQuery;
        String previousStrategy = ds.retrieveStrategyClassName();
        BusinessQuery businessQueryToUse = null;
        try {
            businessQueryToUse = selectBusinessQueryToUse(retrievalPolicy, ds, businessQueryToUse);
            returnValue = queryConnector.getResultSetStructure(businessQueryToUse);
        } finally {
            ds.setStrategyClassName(previousStrategy);
        }
        return returnValue;
    }

    /**
     * Returns the current computational locale
     *
     * @return java.util.Locale
     */
    public Locale getComputationalLocale() {
        return _computationLocale;
    }
    
    /**
     * Sets a computational locale to override the locale of the business query
     *
     * @param overrideComputationalLocale java.util.Locale
     */
    public void setComputationalLocale(Locale overrideComputationalLocale) {
        _computationLocale = overrideComputationalLocale;
    }

    /**
     * Create an instruction for the DataSelection
     */
    public ExecutionInstructionInterface createInstructions(DataSelection bq, EntityInterface entity) throws IQueryServicesException {

        // verify that the businessQuery is valid
        checkValid(bq);

        // create the code generation factory
        CodeGenerationFactory generationFactory = new CodeGenerationFactory();

        // create a unique id for the generated instructions
        String id = "_ID_" + Guid.makeGuid();

        // generate the instructions
        CodeGenerationInterface codeGenerator = generationFactory.selectCodeGenerator(bq, null);
        // The generator is chosen for bq with a null second argument. It receives the locale and
        // the stored-process names only if it implements the matching override interface. The
        // "_ID_" prefix plus a fresh GUID gives each call's generated instructions their own id.
        if (codeGenerator instanceof OverrideLocaleInterface){
            ((OverrideLocaleInterface)codeGenerator).setComputationalLocale(this.getComputationalLocale());
        }
        if (codeGenerator instanceof OverrideStpNamesInterface){
            ((OverrideStpNamesInterface)codeGenerator).setStpNames(this.getStpNames());
        }
        ExecutionInstructionInterface instruction = codeGenerator.generateInstructions(bq, id);

        return instruction;
    }

    /**
     *Get the STP names used by the strategy
     */
    public StpNames getStpNames() {
        return this._stpNames;
    }
    /**
     *Set the STP names used by the strategy
     */
    public void setStpNames(StpNames stpNames) {
        _stpNames = stpNames;
    }

}
