/*
 * Checks storing and reading information maps with InformationMapFactory. It covers a round trip
 * of items and a filter, a second save that writes over the stored map and adds to its change
 * history, and refusals for a folder path and for missing write rights. It also covers moving and
 * copying map folders and items, where a copy's localized labels are kept apart from the
 * original's. Each test builds the class map from a TestRepository inside try-with-resources.
 */
package com.ralnoro.iquery.metadata.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class InformationMapFactoryTest
{
	/**
	 * Each item is cast to DataItem, so the list must hold only data items.
	 */
	private static List<String> labels(List items)
	{
		List<String> out = new ArrayList<String>();
		for (Object item : items) {
			out.add(((DataItem) item).getLabel());
		}
		return out;
	}

	@Test
	void savesAMapOverATableAndReadsItBack() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
			InformationMap map = repo.newClassMap(service);
			// The filter compares item 1 with the constant F; it is read back below by label,
			// operator, left item and right value.
			SimpleConditionalExpression_Comparison sexIsF = new SimpleConditionalExpression_Comparison();
			sexIsF.setLeftExpression(map.getObjects(false, DataItem.class).get(1));
			sexIsF.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
			sexIsF.setRightExpression(new ConstantExpression("F", 3));
			FilterItem girls = map.newFilterItem();
			girls.setLabel("Girls");
			girls.setExpression(sexIsF);
			map.addBusinessItem(girls);
			map.setLabel("Class Map");
			// The first save takes a folder and a change description.
			BriefInformationMap brief = map.save(repo.folder(), "first version");

			// The path is the folder path followed by the map's label with its type in
			// parentheses.
			PathUrl path = PathUrl.newPathUrlFromAbsolutePath(repo.metadataServer(), "/BIP Tree/Shared Data/Class Map(InformationMap)");
			InformationMap read = InformationMapFactory.getInstance().newInformationMap(repo.session(), service, path);
			assertEquals(1, read.getObjects(false, DataSourceTable.class).size());
			// Data items come back in their saved order.
			assertEquals(List.of("Name", "Sex", "Age"), labels(read.getObjects(false, DataItem.class)));
			assertEquals("Class Map", brief.getName());
			assertEquals("Class Map", read.getLabel());
			List<FilterItem> filters = read.getObjects(false, FilterItem.class);
			assertEquals(1, filters.size());
			assertEquals("Girls", filters.get(0).getLabel());
			SimpleConditionalExpression_Comparison readBack = (SimpleConditionalExpression_Comparison) filters.get(0).getExpression();
			assertEquals(ComparisonOperator.COMPARE_EQ, readBack.getComparisonOperator());
			assertEquals("Sex", ((DataItem) readBack.getLeftExpression()).getLabel());
			assertEquals("F", ((ConstantExpression) readBack.getRightExpression()).getValue());
		}
	}

	@Test
	void savingAgainReplacesTheStoredMapAndAPathToAFolderIsRefused() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
			InformationMap map = repo.newClassMap(service);
			map.setLabel("Class Map");
			map.save(repo.folder(), "first version");
			// Name is removed, and the second save with no folder writes over the stored map: the
			// folder still holds one item, which now has Sex and Age.
			map.removeBusinessItem((BusinessItem) map.getObjects(false, DataItem.class).get(0));
			map.save("second version");

			PathUrl path = PathUrl.newPathUrlFromAbsolutePath(repo.metadataServer(), "/BIP Tree/Shared Data/Class Map(InformationMap)");
			InformationMap read = InformationMapFactory.getInstance().newInformationMap(repo.session(), service, path);
			assertEquals(List.of("Sex", "Age"), labels(read.getObjects(false, DataItem.class)));
			assertEquals(1, repo.folder().getItems().size());
			List<String> history = new ArrayList<String>();
			// Each save adds one history entry, with the saving user and its description.
			for (Object item : read.getChangeHistory()) {
				history.add(((ChangeHistoryItem) item).getUserName() + ": " + ((ChangeHistoryItem) item).getDescription());
			}
			assertEquals(List.of("sasdemo: first version", "sasdemo: second version"), history);

			PathUrl folder = PathUrl.newPathUrlFromAbsolutePath(repo.metadataServer(), "/BIP Tree/Shared Data");
			// A path naming a folder instead of a map is refused with the path in the message.
			MetadataException e = assertThrows(MetadataException.class,
					() -> InformationMapFactory.getInstance().newInformationMap(repo.session(), service, folder));
			assertEquals("Invalid path URL: /BIP Tree/Shared Data", e.getMessage());
		}
	}

	@Test
	void savingNeedsTheRightToWriteInTheFolderOrOnTheMap() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			map.setLabel("Class Map");
			String folderId = ((MetadataInterface) repo.folder()).getRepositoryEntity().getId();
			// Without WriteMemberMetadata on the folder, a new map cannot be created there, and
			// nothing is stored.
			repo.metadataServer().denyPermission("WriteMemberMetadata", folderId);
			MetadataException e = assertThrows(MetadataException.class, () -> map.save(repo.folder(), "first version"));
			assertEquals("Not authorized to create", e.getMessage());
			assertEquals(0, repo.folder().getItems().size());

			InformationMap other = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			other.setLabel("Other Map");
			// The second map goes in a new sibling folder "Open", which has no denied permission.
			FolderInterface open = repo.folder().getParent().newSubfolder("Open");
			BriefInformationMap brief = other.save(open, "first version");
			// Once WriteMetadata is denied on the stored map itself, saving it again is refused as
			// an update.
			repo.metadataServer().denyPermission("WriteMetadata", brief.getRepositoryEntity().getId());
			e = assertThrows(MetadataException.class, () -> other.save("second version"));
			assertEquals("Not authorized to update", e.getMessage());
		}
	}

	@Test
	void movesAFolderToAnEarlierPlaceInItsParent() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			MapFolder root = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()).getRootMapFolder();
			for (String label : List.of("A", "B", "C")) {
				root.newSubfolder().setLabel(label);
			}
			((MapFolder) root.getSubfolders().get(2)).moveTo(0, root);
			// moveTo(0, root) takes C from index 2 to index 0: A, B, C becomes C, A, B.
			List<String> order = new ArrayList<String>();
			for (Object folder : root.getSubfolders()) {
				order.add(((MapFolder) folder).getLabel());
			}
			assertEquals(List.of("C", "A", "B"), order);
		}
	}

	@Test
	void aCopiedFolderOrDataItemGetsLocalizedLabelsOfItsOwn() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			MapFolder root = map.getRootMapFolder();
			MapFolder folder = root.newSubfolder();
			folder.setLabel("Dossier", Locale.FRENCH);
			((FolderItem) folder).copyTo(root, false);
			((MapFolder) root.getSubfolders().get(1)).setLabel("Copie", Locale.FRENCH);
			// The copy is subfolder 1 of root; giving it its own French label leaves the
			// original's label unchanged.
			assertEquals("Dossier", folder.getLabel(Locale.FRENCH));

			DataItem name = TestRepository.item(map, 0);
			name.setLabel("Nom", Locale.FRENCH);
			((FolderItem) name).copyTo(root, false);
			// Index 3 comes after the map's three original items, so it is taken as the copy of
			// Name; changing its French label must leave Nom on the original.
			TestRepository.item(map, 3).setLabel("Copie", Locale.FRENCH);
			assertEquals("Nom", name.getLabel(Locale.FRENCH));
		}
	}
}
