/*
 * Builds an HTML report of the orphaned OLAP members in one business model and writes it to a
 * caller's stream as UTF-8. Each piece starts as a constant template that holds placeholder
 * tokens. The methods fill those tokens with String.replaceFirst or replaceAll, so the inserted
 * text is read as a regex replacement, which is why labels pass through
 * escapeSpecialCharactersInLabel. getOrphanedMapReport drives the flow: it fills the title and
 * timestamp header, gets the server, repository and user block from getMapReportInput, and gets
 * the table section from getMemberOrphanedList. It then writes the three strings in that order and
 * closes the writer.
 */
package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Generates an HTML report of the orphaned OLAP members found in an information map.
 */
public abstract class MemberRepairReport extends IQModelImplUtilities {
   /**
    * These resource-bundle labels are looked up once, at class initialization. They must stay
    * above the templates that concatenate them, because a static initializer that names a later
    * static field by its simple name does not compile.
    */
   private static final String ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersRepositoryIDLabel.txt");

   private static final String ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersRepositoryNameLabel.txt");

   private static final String ORPHAN_MEMBER_REPORT_RESOURCES_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersResourcesLabel.txt");

   private static final String ORPHAN_MEMBER_REPORT_SECTION2_TITLE = IQDataServicesResourceBundle.getStringResource("OrphanedMembersSection2Title.txt");

   private static final String ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersServerMachineLabel.txt");

   private static final String ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersServerPortLabel.txt");

   private static final String ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersInputUserLabel.txt");

   private static final String ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersInformationMap.txt");

   /**
    * Placeholder for the report title. It occurs twice in the main template, in the title element
    * and in the h1 heading, which is why getOrphanedMapReport swaps it with replaceAll rather than
    * replaceFirst.
    */
   private static final String ORPHAN_MEMBER_REPORT_TITLE = "< Repair Report Title >";

   /**
    * Placeholder where getOrphanedMapReport inserts the whole table section built by
    * getMemberOrphanedList.
    */
   private static final String ALL_ORPH_MEM_RESOURCE_USAGE_REPORT = "<Resource Usage by each Map>";

   /**
    * Placeholder inside the section template where the concatenated table rows go.
    */
   private static final String ORPHAN_MEMBER_RESOURCE_USAGE_REPORT = "<Map Resource Usage Report>";

   /**
    * Placeholder for the right-hand cell of a row, filled with the escaped member names joined by
    * "<br>".
    */
   private final static String ORPHAN_MEMBER_RESOURCES = "<Members>";

   // Used to replace the value of the platform repository name
   private static final String PLATFORM_REPOS = "<Platform Repos>";

   // Used to replace the value of the user name
   private static final String REPORT_USER = "<Report User>";

   // String to replace Timestamp
   private static final String TIMESTAMP = "<TimeStamp>";

   /**
    * Token in the row template's class attribute; each row gets it replaced with either the odd or
    * the even style name.
    */
   private static final String ALTERNATING_ROWCOLOR_STYLE = "ROWCOLOR";

   /**
    * Both row style names match CSS classes in the main template's style block, which give odd
    * rows a white background and even rows a tinted one.
    */
   private static final String EVEN_ROWCOLOR_STYLE = "EvenRowBackground";

   // Name of the map in which the orphaned member exist.
   private static final String MAPNAME_OF_ORPHANS = "<Map Name>";

   /**
    * Host and port placeholders, filled from the repository of the folder passed to
    * getMapReportInput; the int port goes in as its decimal text.
    */
   private static final String METADATA_HOST = "<Metadata Host>";

   private static final String METADATA_PORT = "<Metadata Port>";

   // Used to replace the value of the repository ID
   private static final String METADATA_REPOS = "<Metadata Repos>";

   private static final String ODD_ROWCOLOR_STYLE = "OddRowBackground";

   /**
    * Server, repository and user block: one table cell with five label-value pairs, each value
    * bold and on its own line. The leading ' ' is a char, but adding it to a String yields a
    * String that starts with a space.
    */
   private final static String ORPHAN_MEMBER_REPORT_INPUT_TEMPLATE =

   ' '
         + "<table width=\"100%\" cellspacing=\"0\""
         + " cellpadding=\"5\" border=\"0\">"
         + "   <tr valign=\"top\"><td><hr size=\"1\"></td></tr> "
         + "<tr valign=\"top\"><td class=\"EightyPercent\">"
         + ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL
         + "&nbsp; "
         + "<B>"
         + METADATA_HOST
         + "</B>"
         + "<br>"

         + ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL
         + "&nbsp; "
         + "<B>"
         + METADATA_PORT
         + "</B>"
         + "<br>"

         + ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL
         + "&nbsp; "
         + "<B>"
         + METADATA_REPOS
         + "</B>"
         + "<br>"

         + ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL
         + "&nbsp; "
         + "<B>"
         + PLATFORM_REPOS
         + "</B>"
         + "<br>"

         + ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL
         + "&nbsp;" + "<B>" + REPORT_USER + "</B>" + "<br>" + "</td>"
         + "</tr> " + "</table>" + MDXGenerationUtil.NEWLINE;

   /**
    * Document head and page heading: the inline style sheet, the title, and an h1 holding the
    * title and the timestamp placeholder. Both the header and the members document in
    * getOrphanedMapReport begin with this text.
    */
   private final static String ORPHAN_MEMBER_REPORT_MAIN_TEMPLATE =
   ' '
         + "<html>   <head>  "
         + MDXGenerationUtil.NEWLINE
         + " <META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">  "
         + " <style type=\"text/css\">  "
         + MDXGenerationUtil.NEWLINE
         + " <!--  "
         + " body {  "
         + "  font:normal 80% 'trebuchet ms',helvetica,sans-serif;  "
         + "  color:#000000;  "
         + " }  "
         + ".EightyPercent { font:normal 80% 'trebuchet ms',helvetica,sans-serif;  }"
         + " table.details tr td {  "
         + "     font:normal 80% 'trebuchet ms',helvetica,sans-serif;  "
         + " }  "
         + MDXGenerationUtil.NEWLINE
         + " table.details tr th{  "
         + "  font:normal 80% 'trebuchet ms',helvetica,sans-serif;  "
         + "  font-weight: bold;  "
         + "  text-align:left;  "
         + "  background-color: #f1eacb;"
         + "border-top: 1px solid #7f9db9; "
         + "border-left: 1px solid #7f9db9; "
         + "border-right: 1px solid #7f9db9;"
         + "border-bottom: 1px solid #cfcbb1; }  "
         + " table.details {border: 1px solid #7f9db9 }  "
         + " table.details td{border-left:1px solid #cfcbb1; border-right:1px solid #cfcbb1 }  "
         + " p {  "
         + "font: 80% 'trebuchet ms',helvetica,sans-serif "
         + " }  "
         + MDXGenerationUtil.NEWLINE
         + " h1 {  "
         + "  margin: 0px 0px 5px; font: bold 165% " + "'trebuchet ms',helvetica,sans-serif  "
         + " }  "
         + MDXGenerationUtil.NEWLINE
         + " h2 {  "
         + "  margin-top: 1em; margin-bottom: 0.5em; font: bold 125% "
         + "'trebuchet ms',helvetica,sans-serif  "
         + " }  "
         + MDXGenerationUtil.NEWLINE
         + " h3 {  "
         + "  margin-bottom: 0.5em; font: bold 115% "
         + "'trebuchet ms',helvetica,sans-serif  "
         + " }  "
         + MDXGenerationUtil.NEWLINE
         + " h4 {  "
         + "  margin-bottom: 0.5em; font: bold 100% "
         + "'trebuchet ms',helvetica,sans-serif  "
         + " }  "
         + MDXGenerationUtil.NEWLINE
         + " h5 { "
         + " MARGIN-BOTTOM: 0.00em; FONT:  100% 'trebuchet ms',helvetica,sans-serif "
         + "} "
         + MDXGenerationUtil.NEWLINE
         + " h6 "
         + "{    "
         + " margin-bottom: 0.00em; font: 80% 'trebuchet ms',helvetica,sans-serif "
         + "  "
         + "}"
         + " .OddRowBackground {  "
         + "   color:black;  background-color:#ffffff; "
         + " }  "
         + " .EvenRowBackground {  "
         + "   color:black;  background-color:#faf8ed; "
         + " }  "
         + " -->  "
         + " </style>  "
         + " <title>"
         + ORPHAN_MEMBER_REPORT_TITLE
         + "</title>"
         + " </head>  "
         + " <body>  "
         + MDXGenerationUtil.NEWLINE
         + " <h1 align=\"center\">"
         + "<b>"
         + ORPHAN_MEMBER_REPORT_TITLE
         + " -- "
         + MDXGenerationUtil.NEWLINE
         + "</b>"
         + TIMESTAMP
         + "</h1>  ";

   /**
    * Section with an anchor, a heading and a two-column details table whose header row names the
    * map column and the members column; the rows placeholder sits between that header row and the
    * closing table tag.
    */
   private final static String ALL_ORPH_MEM_RESOURCE_USAGE_REPORT_TEMPLATE =

   "<A name=\"Section2\"></A> "
         + "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\">"
         + "   <tr valign=\"top\"><td><h1 align=\"left\">"
         + ORPHAN_MEMBER_REPORT_SECTION2_TITLE + "</h1></td></tr> "
         + " </table>"
         + " <table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" class=\"details\"> "
         + " <tr valign=\"top\"> " + " <th width=\"50%\">"
         + ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL
         + "</th><th width=\"50%\">"
         + ORPHAN_MEMBER_REPORT_RESOURCES_LABEL + "</th> " + " </tr>"

         + ORPHAN_MEMBER_RESOURCE_USAGE_REPORT + " </table> "
         + " <br>" + "<hr size=\"1\">";

   /**
    * One table row. Its class token comes before both cell placeholders, so a replaceFirst of that
    * token hits the attribute and never text placed in the cells.
    */
   private final static String ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_TEMPLATE =

   " <tr valign=\"top\" class=\"ROWCOLOR\">  " + "<td>"
         + MAPNAME_OF_ORPHANS + "</td>"
         + "<td>"
         + ORPHAN_MEMBER_RESOURCES + "</td> "
         + "</tr> ";
   /**
    * Complete members document: the main template again, the section placeholder, then the closing
    * body and html tags.
    */
   private final static String ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_MAIN =

   ORPHAN_MEMBER_REPORT_MAIN_TEMPLATE + ALL_ORPH_MEM_RESOURCE_USAGE_REPORT
         + " </body>  " + " </html>  ";

   /**
    * Escapes a label for HTML text and for use as a regex replacement string. Order matters: "&"
    * goes first so the entities added by later steps are not escaped again. "$" becomes "&#36;"
    * and "\" becomes "&#92;" because replaceFirst and replaceAll treat them as special in the
    * replacement.
    */
   private static String escapeSpecialCharactersInLabel(String mapLabel) {
      // Example: "A&B<$>" becomes "A&amp;B<$>", then "A&amp;B<$&gt;", then "A&amp;B&lt;$&gt;", and
      // finally "A&amp;B&lt;&#36;&gt;".
      String fullyQualifiedLabel = mapLabel.replaceAll("&", "&amp;"); // NOTRANS
      fullyQualifiedLabel = fullyQualifiedLabel.replaceAll(">", "&gt;"); // NOTRANS
      // Escaping "<" and ">" also keeps escaped text from holding a placeholder token such as
      // "<Members>", which a later replaceFirst on the same template could otherwise match.
      fullyQualifiedLabel = fullyQualifiedLabel.replaceAll("<", "&lt;"); // NOTRANS
      // As regex patterns, "\\$" in source is \$, a literal dollar, and "\\\\" is \\, one literal
      // backslash; an unescaped "$" pattern would match only the end of input.
      fullyQualifiedLabel = fullyQualifiedLabel.replaceAll("\\$", "&#36;"); // NOTRANS
      fullyQualifiedLabel = fullyQualifiedLabel.replaceAll("\\\\", "&#92;"); // NOTRANS
      return fullyQualifiedLabel;
   }

   /**
    * Joins the folder path and the map label with "/" and drops one leading slash, so path
    * "/Shared/Maps" and label "Sales" give "Shared/Maps/Sales", and an empty path gives "Sales".
    * With a null folder the label is returned as given, without escaping.
    */
   private static String getFullQualifiedName(FolderInterface folder, String mapLabel)
         throws IQueryServicesException {
      String fullyQualifiedLabel = "";
      if (folder != null) {
         try {
            fullyQualifiedLabel = folder.getPath() + "/" + mapLabel;
            // charAt(0) cannot fail here, because the joined text always contains at least the "/"
            // separator.
            if (fullyQualifiedLabel.charAt(0) == '/') {
               fullyQualifiedLabel = fullyQualifiedLabel.substring(1);
            }
            fullyQualifiedLabel = escapeSpecialCharactersInLabel(fullyQualifiedLabel);
         }
         catch (RemoteException e) {
            // A remote failure from getPath is rethrown as IQueryServicesException carrying its
            // localized message.
            throw new IQueryServicesException(e.getLocalizedMessage());
         }
      }
      else {
         fullyQualifiedLabel = mapLabel;
      }
      return fullyQualifiedLabel;
   }

   /**
    * Fills the input block's host, port, repository ID, repository name and user placeholders. The
    * user name comes from the session's user context, and the other four values come from the
    * folder's repository. Both session and folderLocation are dereferenced, so neither may be
    * null.
    */
   private static String getMapReportInput(
      IntelligentQueryMetadataServiceInterface iqService,
      SessionContextInterface session,
      FolderInterface folderLocation,
      Locale locale)
      throws IQueryServicesException {
      String mapReportInput = ORPHAN_MEMBER_REPORT_INPUT_TEMPLATE;
      try {
         UserContextInterface user = session.getUserContext();
         String userName = user.getName();
         RepositoryInterface repos = folderLocation.getRepository();
         String metadataHost = repos.getHost();
         int metadataPort = repos.getPort();
         String metadataRepos = repos.getBase();
         String platformRepos = repos.getISName();
         // Replace default value with user input
         mapReportInput = mapReportInput.replaceFirst(METADATA_HOST, metadataHost); // NOTRANS

         mapReportInput = mapReportInput.replaceFirst(METADATA_PORT, "" + metadataPort); // NOTRANS

         mapReportInput = mapReportInput.replaceFirst(METADATA_REPOS, metadataRepos); // NOTRANS

         mapReportInput = mapReportInput.replaceFirst(PLATFORM_REPOS, platformRepos); // NOTRANS

         String serverMachineLabel = ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL;
         String serverPortLabel = ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL;
         String repositoryIDLabel = ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL;
         String repositoryNameLabel = ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL;
         String userLabel = ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL;

         // Replace Label
         mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL, serverMachineLabel);
         mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL, serverPortLabel);
         mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL, repositoryIDLabel);
         mapReportInput = mapReportInput.replaceFirst(
            ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL,
            repositoryNameLabel);
         mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL, userLabel);

         // The user value goes in last, replacing the single REPORT_USER token in the block.
         mapReportInput = mapReportInput.replaceFirst(REPORT_USER, userName);

      }
      catch (RemoteException e) {
         // Failures from the session or repository lookups are rethrown as IQueryServicesException
         // with the localized message.
         throw new IQueryServicesException(e.getLocalizedMessage());
      }
      return mapReportInput;
   }

   /**
    * Builds the table section in two passes over tool.getOrphans(), skipping any element that is
    * not an OLAPMemberRepairElement in both passes. The first pass renders each element's row into
    * a map keyed by the qualified map label plus the filter id. The second pass walks the list
    * again in order, fetches each row and sets its alternating style. With no matching elements,
    * the section holds only the header row.
    */
   private static
         String getMemberOrphanedList(OrphanToolBase tool, BusinessModel model, FolderInterface folder)
               throws IQueryServicesException {

      List filterOrphaned = tool.getOrphans();
      // Mapping for all repairs
      HashMap membersRepairMap = new HashMap();

      String mapLabel = model.getLabel();
      String fullyQualifiedMapLabel = getFullQualifiedName(folder, mapLabel);

      // Loop the output
      Iterator iter = filterOrphaned.iterator();

      while (iter.hasNext()) {
         Object memObject = iter.next();
         if ((memObject instanceof OLAPMemberRepairElement)) {

            String memberRepairTemplate = ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_TEMPLATE;

            OLAPMemberRepairElement filterRepairElement = (OLAPMemberRepairElement) memObject;

            // The row caption is the description followed directly by the type's persistent form,
            // escaped together; the map cell then reads as the qualified label, "-(", the caption
            // and ")", for example "Shared/Maps/Sales-(" + caption + ")".
            String filterLabel = escapeSpecialCharactersInLabel(filterRepairElement.getDescription()
                  + filterRepairElement.getType().getPersistentForm());

            // Replace the first occurrence
            memberRepairTemplate =
                  memberRepairTemplate.replaceFirst(
                  MAPNAME_OF_ORPHANS,
                  fullyQualifiedMapLabel + "-(" + filterLabel + ")"); // NOTRANS

            // Orphaned member list
            Iterator iterA = filterRepairElement.getOrphanedMembers().iterator();

            // Each member name is escaped on its own, and "<br>" goes only between entries, so
            // names a, b and c give "a<br>b<br>c", and an empty member list leaves the cell empty.
            // Entries of getOrphanedMembers are cast to String, so each must be one.
            StringBuffer membersBuffer = new StringBuffer();
            while (iterA.hasNext()) {
               if (membersBuffer.length() > 0) {
                  membersBuffer.append("<br>");
               }
               membersBuffer.append(escapeSpecialCharactersInLabel((String) iterA.next()));
            }
            // Replace the first occurrence
            memberRepairTemplate = memberRepairTemplate.replaceFirst(ORPHAN_MEMBER_RESOURCES, membersBuffer.toString());
            // Put the html file in a map
            membersRepairMap.put(fullyQualifiedMapLabel + filterRepairElement.getFilterId(), memberRepairTemplate);
         }
      }
      StringBuffer memberRepairBuffer = new StringBuffer();
      // map all the component report in String buffer.
      int rowCount = 0;
      // Two elements with the same filter id share one key, so the later row replaces the earlier
      // one in the map, and this pass writes that later row for both.
      Iterator mapLabelIter = filterOrphaned.iterator();
      while (mapLabelIter.hasNext()) {
         Object memObject = mapLabelIter.next();
         if ((memObject instanceof OLAPMemberRepairElement)) {
            OLAPMemberRepairElement filterRepairElement = (OLAPMemberRepairElement) memObject;

            String mapResourceUsageReport = (String) membersRepairMap.get(fullyQualifiedMapLabel
                  + filterRepairElement.getFilterId());
            // rowCount is 1 for the first matching element, so rows 1, 3 and 5 get
            // OddRowBackground and rows 2 and 4 get EvenRowBackground.
            rowCount = rowCount + 1;
            String rowColor;
            if ((rowCount % 2) != 0) {
               rowColor = ODD_ROWCOLOR_STYLE;
            }
            else {
               rowColor = EVEN_ROWCOLOR_STYLE;
            }
            // Change the row color
            mapResourceUsageReport = mapResourceUsageReport.replaceFirst(ALTERNATING_ROWCOLOR_STYLE, rowColor);
            memberRepairBuffer.append(mapResourceUsageReport);
         }
      }

      String allMapsResourceUsageReport = ALL_ORPH_MEM_RESOURCE_USAGE_REPORT_TEMPLATE;
      String infoMapLabel = ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL;
      allMapsResourceUsageReport = allMapsResourceUsageReport.replaceFirst(
         ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL,
         infoMapLabel);
      // The rows go where the placeholder sits, between the header row and the closing table tag
      // of the section.
      allMapsResourceUsageReport = allMapsResourceUsageReport.replaceFirst(
         ORPHAN_MEMBER_RESOURCE_USAGE_REPORT,
         memberRepairBuffer.toString());

      return allMapsResourceUsageReport;
   }

   /**
    * Public entry: writes the header, the input block and the members document to outputStream, in
    * that order. The model supplies the timestamp locale and the map label, tool supplies the
    * orphaned elements, and bipTreeFolder supplies the repository details and the path prefix.
    * Failures in the lookups or while writing surface as IQueryServicesException.
    */
   public static void getOrphanedMapReport(
      SessionContextInterface session,
      OutputStream outputStream,
      IntelligentQueryMetadataServiceInterface iqService,
      FolderInterface bipTreeFolder,
      BusinessModel model,
      OrphanToolBase tool)
      throws IQueryServicesException {
      String mapReportMain = ORPHAN_MEMBER_REPORT_MAIN_TEMPLATE;
      Locale rLocale = model.getComputationalLocale();
      String mapReportInput = getMapReportInput(iqService, session, bipTreeFolder, rLocale);

      // Panel 1 : Input and Report Title
      String mapReportTitle = IQDataServicesResourceBundle.getStringResource("OrphanedMembersUsageReportGenerator.reportTitle.txt");
      mapReportMain = mapReportMain.replaceAll(ORPHAN_MEMBER_REPORT_TITLE, mapReportTitle);

      // Get the date and time
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, rLocale);
      // Replace tag with time stamp
      String timeStamp = dateFormat.format(new Date());
      // The date and the time both use the FULL style of the model's computational locale,
      // formatted from the current time at the call.
      mapReportMain = mapReportMain.replaceFirst(TIMESTAMP, timeStamp);

      // Report: Orphaned member
      String orphanedMembersMain = ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_MAIN;
      String orphanedMembersTitle = IQDataServicesResourceBundle.getStringResource("OrphanedMembersMems.txt");
      // The members document reuses the main template, so its title placeholders get their own
      // resource text here, again with replaceAll since the title appears twice.
      orphanedMembersMain = orphanedMembersMain.replaceAll(ORPHAN_MEMBER_REPORT_TITLE, orphanedMembersTitle);
      String memberUsageList = getMemberOrphanedList(tool, model, bipTreeFolder);
      // The section text is used as a regex replacement. Labels built by getFullQualifiedName, row
      // captions and member names have "$" and "\" escaped.
      orphanedMembersMain = orphanedMembersMain.replaceFirst(ALL_ORPH_MEM_RESOURCE_USAGE_REPORT, memberUsageList);

      try {
         // The writer encodes as UTF-8, matching the charset declared in the template's META tag.
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

         if (mapReportMain != null) {
            writer.write(mapReportMain.toString());
         }
         if (mapReportInput != null) {
            writer.write(mapReportInput.toString());
         }
         if (orphanedMembersMain != null) {
            writer.write(orphanedMembersMain.toString());
         }
         // Closing the BufferedWriter flushes the buffered text and also closes the caller's
         // outputStream through the wrapped OutputStreamWriter, so the stream cannot take further
         // writes afterwards.
         writer.close();

      }
      catch (UnsupportedEncodingException e) {
         // Encoding and I/O failures are rethrown with the original exception kept as the cause.
         throw new IQueryServicesException(e.getLocalizedMessage(), e);
      }
      catch (IOException e) {
         throw new IQueryServicesException(e.getLocalizedMessage(), e);
      }
   }

   /**
    * This constructor is declared protected so the abstract class cannot be instantiated directly.
    */
   protected MemberRepairReport() {
   }

}
