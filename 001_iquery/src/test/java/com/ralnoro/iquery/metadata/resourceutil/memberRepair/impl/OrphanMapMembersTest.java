/*
 * Tests the orphan tool for OLAP member filters. A filter names cube members by their unique
 * names, and analyze finds those the cube does not hold. Repair writes the chosen replacements
 * back into the filter's expression. The cube and its map come from the per-test fixture in _cube.
 * The second test also writes the orphans into a report.
 */
package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Finding the members a map's filters name that the cube no longer holds. */
class OrphanMapMembersTest extends TestCube.PerTest
{
    @Test
    void findsMembersGoneFromCube() throws Exception
    {
        InformationMap map = _cube.newMap();
        MemberFilterExpression expr = new MemberFilterExpression();
        // The filter compares the Geography item against two member names. The cube holds Boston
        // but not Chicago, so only Chicago is an orphan.
        expr.setWhatToCompare(TestCube.item(map, "Geography"));
        expr.setMemberNames(List.of(new ConstantExpression("[Geography].[All Geography].[USA].[Boston]", 3),
                new ConstantExpression("[Geography].[All Geography].[USA].[Chicago]", 3)));
        FilterItem filter = map.newFilterItem();
        filter.setExpression(expr);
        filter.setLabel("Cities");
        map.addBusinessItem(filter);

        // newInstance makes a tool for this map. Analyze must run before getOrphans and repair,
        // which work on what it found.
        OrphanToolGenericInterface tool = OrphanMapMembers.getInstance().newInstance(map);
        tool.analyze(map);
        assertEquals(1, tool.getOrphans().size());
        OLAPMemberRepairElement orphan = (OLAPMemberRepairElement) tool.getOrphans().get(0);
        // The orphan entry names the filter item it came from and lists only the missing member.
        assertEquals(filter, orphan.getBusinessItem());
        assertEquals(List.of("[Geography].[All Geography].[USA].[Chicago]"), orphan.getOrphanedMembers());

        // The replacement is recorded on the orphan entry and applied by repair, which changes the
        // expression in place. The member list keeps its order, with Austin where Chicago was.
        orphan.replaceMemberValue("[Geography].[All Geography].[USA].[Chicago]", "[Geography].[All Geography].[USA].[Austin]");
        tool.repair();
        List<String> names = new ArrayList<String>();
        for (Object name : expr.getMemberNames())
            names.add(MDXGenerationUtil.getExpressionValue((ExpressionInterface) name));
        assertEquals(List.of("[Geography].[All Geography].[USA].[Boston]", "[Geography].[All Geography].[USA].[Austin]"), names);
    }

    @Test
    void reportListsEveryMemberGoneFromCube() throws Exception
    {
        InformationMap map = _cube.newMap();
        MemberFilterExpression expr = new MemberFilterExpression();
        expr.setWhatToCompare(TestCube.item(map, "Geography"));
        expr.setMemberNames(List.of(new ConstantExpression("[Geography].[All Geography].[USA].[Chicago]", 3),
                new ConstantExpression("[Geography].[All Geography].[USA].[Denver $]", 3)));
        FilterItem filter = map.newFilterItem();
        filter.setExpression(expr);
        map.addBusinessItem(filter);

        OrphanToolBase tool = (OrphanToolBase) OrphanMapMembers.getInstance().newInstance(map);
        // The folder location is set before analyze. The report is then written from the analyzed
        // tool into a byte stream and read back as UTF-8.
        tool.setFolderLocation(_cube.repository().folder());
        tool.analyze(map);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemberRepairReport.getOrphanedMapReport(_cube.repository().session(), out, null, _cube.repository().folder(), map, tool);
        // Neither Chicago nor Denver $ is held by the cube, so both appear in the report,
        // separated by <br>.
        String report = out.toString("UTF-8");
        // both members are listed, the "$" as text
        assertTrue(report.contains("[USA].[Chicago]<br>[Geography].[All Geography].[USA].[Denver &#36;]"), report);
    }
}
