/*
 * Checks an information map built on the cube that TestCube.PerTest provides in _cube for each
 * test. The map's data items list the measure first, then the hierarchies. Cube lookups report
 * which of the server, schema or cube is missing. A descendants navigation step keeps its level
 * after the map is saved to the repository folder and read back by path. A hierarchy whose
 * metadata has an empty All member gets one built from its own name.
 */
package com.ralnoro.iquery.metadata.business.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.services.information.metadata.PathUrl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** An information map on a cube found in metadata: its data items, and what is not found. */
class InformationMapCubeTest extends TestCube.PerTest
{
    @Test
    void dataItemsOfCubeAndLookupFailures() throws Exception
    {
        InformationMap map = _cube.newMap();
        List<String> items = new ArrayList<String>();
        for (Object o : map.getObjects(false, DataItem.class)) {
            DataItem item = (DataItem) o;
            // A label gets the " (measure)" suffix only when the item's usage is aggregate, so the
            // expected list shows Sales as the only measure and the first item.
            items.add(item.getLabel() + (item.getUsage() == DataItemActionType.USAGE_AGGREGATE ? " (measure)" : ""));
        }
        assertEquals(List.of("Sales (measure)", "Geography", "Time"), items);

        String server = TestRepository.SERVER_CONTEXT;
        // The missing name comes first in each message, followed by the names it was looked up
        // under: the cube gives cube, schema and server; the schema gives schema and server; the
        // server gives only its own name.
        assertEquals("Cube not found: COSTS, " + TestCube.SCHEMA + ", " + server, assertThrows(MetadataException.class,
                () -> map.newDataSourceCube(server, TestCube.SCHEMA, "COSTS")).getMessage());
        assertEquals("Schema not found: Other, " + server, assertThrows(MetadataException.class,
                () -> map.newDataSourceCube(server, "Other", TestCube.CUBE)).getMessage());
        assertEquals("Server not found: Nowhere", assertThrows(MetadataException.class,
                () -> map.newDataSourceCube("Nowhere", TestCube.SCHEMA, TestCube.CUBE)).getMessage());
    }

    @Test
    void navigationStepKeepsItsLevelWhenSaved() throws Exception
    {
        InformationMap map = _cube.newMap();
        map.setLabel("Cube Map");
        DataItem geography = TestCube.item(map, "Geography");
        // The step is given the second level of the Geography hierarchy.
        Level country = (Level) ((Hierarchy) geography.getExpression()).getLevels().get(1);
        geography.addStep(
                new DataItemNavigationFilter(DataItemNavigationFilter.DESCENDANTS_NAVIGATION_FILTER_TYPE, "Geography", country));
        // The map is saved under its label "Cube Map", which is the name the path below reads it
        // back by, followed by the (InformationMap) type suffix.
        map.save(_cube.repository().folder(), "first version");

        PathUrl path = PathUrl.newPathUrlFromAbsolutePath(_cube.repository().metadataServer(),
                "/BIP Tree/Shared Data/Cube Map(InformationMap)");
        // The map is read back from the metadata server with a new metadata service instance.
        InformationMap read = InformationMapFactory.getInstance().newInformationMap(_cube.repository().session(),
                IntelligentQueryMetadataServiceFactory.newService(), path);
        DataItemNavigationFilter step = (DataItemNavigationFilter) TestCube.item(read, "Geography").getStep(0);
        // The level must survive the round trip as the level's unique name.
        assertEquals(country.getUniqueName(), step.getLevelName());
    }

    @Test
    void hierarchyWithNoAllMemberOrCaptionInMetadataGetsTheDefaultAllMember() throws Exception
    {
        OMAHierarchy geography = (OMAHierarchy) TestCube.item(_cube.newMap(), "Geography").getExpression();
        ((com.ralnoro.metadata.remote.Hierarchy) geography.getOMAObject()).setAllMember("");
        assertEquals("[Geography].[All Geography]", geography.getAllMember());
        // The first level's unique name with the All member gives the same default.
        assertEquals("[Geography].[All Geography]",
                ((OMAQualifiedLevel) geography.getLevels(false).get(0)).getUniqueNameWithHierarchyAllMember());
    }
}
