/*
 * Checks OLAPGroupedFilterDataProviderImpl on test cubes. It covers level labels, the current
 * level, and the included and excluded member maps, which are keyed by unique member name with
 * captions as values. It also covers how a change to one filter's member list narrows or widens
 * the other filters in the same elastic group. A change only takes effect once refresh is called
 * with the filter that changed. Each test builds a selection from a new map, adds filters through
 * filter, wraps them with group, builds the provider and ends with dispose.
 */
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.TextDefinition;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The members an elastic (grouped) filter on the Geography hierarchy offers, level by level. */
class OLAPGroupedFilterDataProviderImplTest extends TestCube.PerTest
{
    @Test
    void offersMembersOfEachLevel() throws Exception
    {
        // Geography by Sales on the shared test cube; the expected data is USA with Boston and
        // Austin, and Canada with Toronto.
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        FilterItem filter = filter(map, ds, "Geography");
        BusinessGroup group = group(ds, filter);

        OLAPGroupedFilterDataProviderImpl provider = new OLAPGroupedFilterDataProviderImpl(ds, group);
        // getLevelLabels gives plain level names, while getCurrentLevelLabel gives the unique name
        // of the level, which starts at the first level, Country.
        assertEquals(List.of("Country", "City"), provider.getLevelLabels(filter));
        assertEquals("[Geography].[Country]", provider.getCurrentLevelLabel(filter));
        // Only top-level members appear while the current level is Country, keyed by unique name.
        assertEquals(Map.of("[Geography].[All Geography].[USA]", "USA", "[Geography].[All Geography].[Canada]", "Canada"),
                provider.getIncludedValues(filter));
        // With no member chosen, nothing is excluded.
        assertEquals(Map.of(), provider.getExcludedValues(filter));
        // setCurrentLevel takes the unique level name; List.copyOf of the values then also checks
        // the order of the cities.
        provider.setCurrentLevel(filter, "[Geography].[City]");
        assertEquals(List.of("Boston", "Austin", "Toronto"), List.copyOf(provider.getIncludedValues(filter).values()));
        // Each test ends with dispose on the provider it built.
        provider.dispose();
    }

    /** An earlier member filter of the query chose USA through a prompt; the elastic filter has none. */
    @Test
    void buildsAfterAMemberChosenByAPromptOfTheQuery() throws Exception
    {
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        // PGEO feeds an ordinary MemberFilterExpression on Geography, which becomes the query's
        // only filter; it is not in the elastic group.
        Prompt prompt = map.newPrompt();
        prompt.setPromptDefinition(new TextDefinition("PGEO"));
        map.addBusinessItem(prompt);
        MemberFilterExpression chosen = new MemberFilterExpression();
        chosen.setWhatToCompare(TestCube.item(map, "Geography"));
        chosen.setMemberNames(List.of(prompt));
        FilterItem earlier = ds.newFilterItem();
        earlier.setExpression(chosen);
        ds.addBusinessItem(earlier);
        ds.setFilters(List.of(earlier));
        PromptValuesInterface values = ds.getPromptValues();
        // The prompt value is the unique name of the USA member.
        values.setPromptValue(values.getPromptDefinition("PGEO", true), "[Geography].[All Geography].[USA]");
        FilterItem filter = filter(map, ds, "Geography");

        // The group holds only the new filter; the check is that building succeeds and USA is
        // still offered.
        OLAPGroupedFilterDataProviderImpl provider = new OLAPGroupedFilterDataProviderImpl(ds, group(ds, filter));
        assertTrue(provider.getIncludedValues(filter).containsValue("USA"));
        provider.dispose();
    }

    /** A cube of its own: Dairy is sold only in South, so choosing it leaves the Store filter South. */
    @Test
    void choiceInOneFilterNarrowsTheOther() throws Exception
    {
        // INVENTORY has Product with levels Category and Item, Store with level Region, and a
        // Units measure.
        CubeModel cube = _cube.server().addCube(TestCube.SCHEMA, "INVENTORY");
        CubeModel.Hierarchy product = cube.addDimension("Product").addHierarchy("Product", "Category", "Item");
        CubeModel.Hierarchy store = cube.addDimension("Store").addHierarchy("Store", "Region");
        CubeModel.Measure units = cube.addMeasure("Units");
        // A null parent makes a member top-level.
        CubeModel.Member dairy = product.addMember(null, "Dairy"), bakery = product.addMember(null, "Bakery");
        CubeModel.Member bread = product.addMember(bakery, "Bread");
        CubeModel.Member north = store.addMember(null, "North"), south = store.addMember(null, "South");
        // Dairy items have Units only in South, while Bakery items have Units in both regions; the
        // narrowing below depends on this.
        cube.setValue(units, 4, product.addMember(dairy, "Milk"), south);
        cube.setValue(units, 2, product.addMember(dairy, "Cheese"), south);
        cube.setValue(units, 5, bread, north);
        cube.setValue(units, 3, bread, south);
        cube.setValue(units, 6, product.addMember(bakery, "Cake"), north);
        // describe is called on the finished cube before newMap("INVENTORY") builds a map over it.
        _cube.describe(cube);
        InformationMap map = _cube.newMap("INVENTORY");
        // Store is not selected, yet it still gets a filter in the group.
        DataSelection ds = TestCube.select(map, "Product", "Units");
        FilterItem productFilter = filter(map, ds, "Product");
        FilterItem storeFilter = filter(map, ds, "Store");
        OLAPGroupedFilterDataProviderImpl provider = new OLAPGroupedFilterDataProviderImpl(ds, group(ds, productFilter, storeFilter));
        // With no choice made, both regions are included.
        assertEquals(Map.of(north.getUniqueName(), "North", south.getUniqueName(), "South"), provider.getIncludedValues(storeFilter));

        ((BusinessGroupMemberFilterExpression) productFilter.getExpression())
                .setMemberNames(List.of(new ConstantExpression(dairy.getUniqueName(), 3)));
        // After Dairy's unique name becomes the Product filter's only member, refreshing the
        // Product filter narrows Store to South and excludes North.
        provider.refresh(productFilter);
        assertEquals(Map.of(south.getUniqueName(), "South"), provider.getIncludedValues(storeFilter));
        assertEquals(Map.of(north.getUniqueName(), "North"), provider.getExcludedValues(storeFilter));
        provider.dispose();
    }

    /** Canada has sales in 2023 only; once the choice of Canada is cleared, 2024 is offered again. */
    @Test
    void clearingAChoiceOffersEveryMemberAgain() throws Exception
    {
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        FilterItem geography = filter(map, ds, "Geography");
        FilterItem time = filter(map, ds, "Time");
        OLAPGroupedFilterDataProviderImpl provider = new OLAPGroupedFilterDataProviderImpl(ds, group(ds, geography, time));
        // The same expression object is changed twice, and each change is followed by refresh.
        BusinessGroupMemberFilterExpression choice = (BusinessGroupMemberFilterExpression) geography.getExpression();
        choice.setMemberNames(List.of(new ConstantExpression("[Geography].[All Geography].[Canada]", 3)));
        provider.refresh(geography);
        // Canada has sales only in 2023, so Time is narrowed to that year.
        assertEquals(List.of("2023"), List.copyOf(provider.getIncludedValues(time).values()));
        // An empty member list clears the choice, and the refresh brings both years back.
        choice.setMemberNames(List.of());
        provider.refresh(geography);
        assertEquals(List.of("2023", "2024"), List.copyOf(provider.getIncludedValues(time).values()));
        provider.dispose();
    }

    /** A member filter of the selection on the map's item of that label. */
    private static FilterItem filter(InformationMap map, DataSelection ds, String item) throws Exception
    {
        // The map is used only to look up the item; the filter is added to the selection, with no
        // member names until a test sets them.
        FilterItem filter = ds.newFilterItem();
        BusinessGroupMemberFilterExpression expr = new BusinessGroupMemberFilterExpression();
        expr.setWhatToCompare(TestCube.item(map, item));
        filter.setExpression(expr);
        filter.setLabel(item + " filter");
        ds.addBusinessItem(filter);
        return filter;
    }

    /** An elastic filter group of the selection holding the filters. */
    private static BusinessGroup group(DataSelection ds, FilterItem... filters) throws Exception
    {
        // The group is added to the selection and also returned, because the provider is built on
        // it.
        BusinessGroup group = ds.newBusinessGroup(BusinessGroup.Type.ELASTIC_FILTER);
        group.setItems(List.<BusinessModelObject>of(filters));
        ds.addBusinessGroup(group);
        return group;
    }
}
