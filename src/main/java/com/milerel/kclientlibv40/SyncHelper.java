/*
 * Unpacks a downloaded project archive and builds or migrates local SQLite tables and indexes from
 * the dictionary tables MFTAB, MFTBC and MFIND. It also runs one file exchange through SyncEngine
 * and imports a delimited record file into those tables. createTables reads the dictionary through
 * one connection and writes the schema through another inside one named transaction, comparing
 * generated CREATE text with sqlite_master to decide whether each table is kept or rebuilt. A
 * rebuilt table goes through renameOldTable, a fresh CREATE, then copyTableData from a fixed
 * temporary table name, and these steps must run in that order. integrateSecondFile parses the
 * file at CDadosCarregados.importPath one character at a time using the three marker characters
 * set in the constructor, and writes each record with insertOrReplace. Status text, error dialogs
 * and the cancel check all go through the CSincronizarDlg given to the constructor.
 */
package com.milerel.kclientlibv40;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SyncHelper
{
   /**
    * Supplies the connection settings, the compress flag, the activity used for UI-thread dialogs,
    * the status display and the cancel check.
    */
   CSincronizarDlg dialog;
   /**
    * Set to the character with code 8 in the constructor; in the import file it ends the operation
    * code, the table name and each field value.
    */
   char fieldSeparator;
   /**
    * Set to code 2; integrateSecondFile skips input until it sees this character, so anything
    * between records is ignored.
    */
   char lineStart;
   /**
    * Set to code 3; it ends a record line. A K line must end right after the table name, and an A
    * line may not end before its last field.
    */
   char lineEnd;
   /**
    * Set when a record line is skipped for a bad separator or its insert fails; the import carries
    * on and still commits in those cases.
    */
   boolean hasError = false;
   /**
    * Counts loop passes in integrateSecondFile. It is reset to 0 when the import starts and again
    * after every 50 passes, and it drives a cancel check on every fifth pass.
    */
   int opCounter = 0;
   
   /**
    * Sets the marker characters that integrateSecondFile compares against; they must match the
    * characters used by whatever wrote the import file.
    */
   public SyncHelper(CSincronizarDlg dialog)
   {
      this.hasError = false;
      this.fieldSeparator = (char)8;
      char escape = this.fieldSeparator;
      String s = String.valueOf(
         escape);
      this.dialog = dialog;
      this.lineStart = (char)2;
      escape = this.lineStart;
      s = String.valueOf(
         escape);
      this.lineEnd = (char)3;
      escape = this.lineEnd;
      s = String.valueOf(
         escape);
   }
   
   /**
    * Extracts <dataPath>\<sMID>\<sPID>.KIZ into the folder <sPID>.KIU beside it. Returns "" on
    * success or when the archive is absent, otherwise an error text. Files left in the KIU folder
    * by an earlier extraction are removed first, and the archive is deleted only after every entry
    * was written. Paths are built with backslashes and then passed through CUtil.normalizePath.
    */
   public static String unzipProject(
      String sMID, 
      String sPID)
   {
      // Each entry is streamed through a buffer of this size, in chunks of at most 1024 bytes.
      int nBufferLength = 1024;
      File originFile = new File(
         CUtil.normalizePath(
         CDadosCarregados.dataPath + 
         "\\" + 
         sMID + 
         "\\" + 
         sPID + 
         ".KIZ" 
         )
         );
      
      // A missing archive is not an error: the empty return is the same as success, and the KIU
      // folder is left untouched.
      if (!originFile.exists())
      {
         return "";
      }
      File kiuDir = new File(
         CUtil.normalizePath(
         CDadosCarregados.dataPath + 
         "\\" + 
         sMID + 
         "\\" + 
         sPID + 
         ".KIU"
         )
         );

      // delete kiu folder
      CUtil.deleteDirectory(
         kiuDir.getAbsolutePath(), 
         true);
      
      // create kiu folder
      kiuDir.mkdir();
      
      byte[] vData = new byte[nBufferLength];
      ZipInputStream zipObj;
      BufferedOutputStream boutput = null;
      
      // Opening has its own try so that an open failure returns a message before any stream exists
      // that would need closing.
      try
      {
         zipObj = new ZipInputStream(
            new FileInputStream(
               originFile));
      }
      catch (Exception openException)
      {
         // The caller gets a message instead of an exception; by this point the KIU folder has
         // already been recreated empty.
         return "Error opening project KIZ file!\r\n" + 
            openException.getMessage();
      }
      
      try
      {
         ZipEntry entryObj = zipObj.getNextEntry();

         while (entryObj != null)
         {
            // get output file name
            String outputPath = 
               CUtil.withTrailingSeparator(
               kiuDir.getAbsolutePath(), 
               false) + 
               entryObj.getName();

            // the output file must stay inside the kiu folder
            String kiuCanonical = CUtil.withTrailingSeparator(
               kiuDir.getCanonicalPath(), 
               false);
            
            // The separator is appended so the prefix test compares whole folder names. With
            // ...\P.KIU as the base, an entry that resolves to ...\P.KIU2\x would otherwise still
            // start with the base string.
            if (!kiuCanonical.endsWith(File.separator))
            {
               kiuCanonical += File.separator;
            }
            
            // Canonical paths resolve ".." and links, so an entry named "../x" lands outside the
            // folder and fails this test. That aborts the whole extraction through the catch
            // below, with an "Invalid entry name" message.
            if (!new File(outputPath).getCanonicalPath().startsWith(kiuCanonical))
            {
               throw new IOException(
                  "Invalid entry name: " + entryObj.getName());
            }

            // open output file
            boutput = new BufferedOutputStream(
               new FileOutputStream(
                  outputPath));
        
            // The copy loop ends when read returns 0 or -1; ZipInputStream returns -1 at the end
            // of the current entry, after which getNextEntry moves to the next one.
            int nBytesRead;

            // copy this file
            do
            {
               nBytesRead = zipObj.read(vData);
               
               if (nBytesRead > 0)
               {
                  boutput.write(
                     vData, 
                     0, 
                     nBytesRead);
               }
            }
            while (nBytesRead > 0);
            
            // close output file
            boutput.flush();
            // Each output stream is closed before the next entry is opened, so at most one
            // extracted file is open at a time.
            boutput.close();
            
            // next file
            entryObj = zipObj.getNextEntry();
         }
         
         // close input file
         zipObj.close();

         // delete KIZ file
         originFile.delete();
         
         return "";
      }
      catch (Exception exception)
      {
         // Closes the output that was open when the failure happened; the partly written file and
         // the KIZ archive both stay on disk.
         if (boutput != null)
         {
            try
            {
               boutput.close();
            }
            catch (Exception closeException) {}
         }
         
         // The archive is closed without deleting it, so the KIZ file remains after a failed
         // extraction.
         try { zipObj.close(); }
         catch (Exception closeException) {}
         
         return "Error unzipping project KIZ file!\r\n" + 
            exception.getMessage();
      }
   }
   
   /**
    * Empties the named table through rsT. Inside integrateSecondFile this runs within the import
    * transaction, so a later rollback restores the rows. Returns false when the statement fails.
    */
   boolean deleteRecords(
      String sTableName,
      DbQuery rsT)
   {
      if (!rsT.execute(
         "Delete From \"" + 
         sTableName + 
         "\" "))
      {
         return false;
      }
      
      return true;
   }
   
   /**
    * Builds a CREATE TABLE text for each dictionary table. With bCreate true it runs that text
    * directly. With bCreate false it compares the text with the definition stored in db, then
    * either keeps the table or renames, recreates and refills it. Indexes are then built from
    * MFIND, and kept tables lose any index no longer listed. All changes run inside the
    * transaction _ZK_CarregaTabelas_KZ_ on db; any error shows a dialog, rolls back, closes all
    * four queries and returns false.
    */
   boolean createTables(
      DbConnection dbParam, 
      DbConnection db, 
      boolean bCreate)
   {
      int nField;
      String sSQL = "";
      String sPK = "";
      boolean bFirstField = true;
      boolean bCreateTable = true;
      // Shared by the helper calls below. Each helper clears it first, so a non-empty value after
      // a call means that call failed.
      StringHolder errorHolder = new StringHolder("");
      
      // read data dictionary tables
      DbQuery tableCRAT = new DbQuery(dbParam);
      
      // Column 3 (TABIDP) and the joined ODBNUM and ODBTYP decide below whether a table is
      // processed; the empty literal in column 1 is not read.
      if (!tableCRAT.execute(
         "Select TABIDO, '', TABTAB, " + 
         "TABIDP, ODBNUM, ODBTYP " + 
         "From MFTAB " + 
         "Left Join MFODB On (TABIDP=ODBIDP)"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error reading the tables from the Data Base!\r\n" + 
            tableCRAT.error,
            this.dialog,
            this.dialog.activity);
         tableCRAT.close();
         return false;
      }
      
      // read data dictionary columns
      DbQuery fieldCRAT = new DbQuery(dbParam);
      
      // read data dictionary index
      DbQuery indexCRAT = new DbQuery(dbParam);
      
      // read database
      DbQuery dbCRAT = new DbQuery(db);
      
      // begin transaction
      if (!dbCRAT.beginTransaction(
         "_ZK_CarregaTabelas_KZ_"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error initialing transaction!\r\n" + 
            dbCRAT.error,
            this.dialog,
            this.dialog.activity);
         tableCRAT.close();
         fieldCRAT.close();
         indexCRAT.close();
         dbCRAT.close();
         return false;
      }
      
      // begin read a new table
      tableCRAT.moveFirst();
      
      bCreateTable = true;
      // bCanCreate is true whenever a row's TABIDP is below 1, because every skip resets it to
      // true, so such rows are always processed.
      boolean bCanCreate = true;
      int nODBNUM = 0;
      int nODBTYP = 0;
      CDadosCarregados.DatabaseType dbType;
      
      while (!tableCRAT.isEof())
      {
         // Example: TABIDP 4, ODBNUM 0 and ODBTYP 1 give ODBC, and the table is created. ODBTYP 3
         // (SQLITE), or any ODBNUM of 1 or more, skips it.
         if (CUtil.StringToInt(tableCRAT.readString(3)) >= 1)
         {
            nODBNUM = CUtil.StringToInt(
               tableCRAT.readString(4));
            
            nODBTYP = CUtil.StringToInt(
               tableCRAT.readString(5));
            
            if (nODBTYP == 2)
            {
               dbType = CDadosCarregados.DatabaseType.OLEDB;
            }
            else if (nODBTYP == 3)
            {
               dbType = CDadosCarregados.DatabaseType.SQLITE;
            }
            else
            {
               dbType = CDadosCarregados.DatabaseType.ODBC;
            }
            
            if ((nODBNUM < 1) && (dbType != CDadosCarregados.DatabaseType.SQLITE))
            {
               bCanCreate = true;
            }
            else
            {
               bCanCreate = false;
            }
         }
         
         // A skipped table gets no CREATE, no index work and no old-index cleanup.
         if (!bCanCreate)
         {
            tableCRAT.moveNext();
            bCanCreate = true;
            continue;
         }
         
         // Column 0 (TABIDO) is spliced unquoted into the column and index queries; column 2 is
         // the table name used in all generated SQL.
         String sIDO = tableCRAT.readString(0);
         String sTAB = tableCRAT.readString(2);
         
         // put create table
         sSQL = "Create Table \"" + sTAB + "\" (";
         
         // get it's fields
         if (!fieldCRAT.execute(
            "Select TBCCOL, TBCTYP, TBCSIZ, TBCDEC, TBCKEY, TBCORD " + 
            "From MFTBC " + 
            "Where TBCIDO = " + 
            sIDO + 
            " Order By TBCORD"))
         {
            CUtil.showDialogOnUiThread(
               "", 
               "Error reading the tables from the Data Base!\r\n" + 
               fieldCRAT.error,
               this.dialog,
               this.dialog.activity);
            dbCRAT.rollback(
               "_ZK_CarregaTabelas_KZ_");
            tableCRAT.close();
            fieldCRAT.close();
            indexCRAT.close();
            dbCRAT.close();
            return false;
         }

         // for all fields
         fieldCRAT.moveFirst();
         bFirstField = true;
         sPK = "";
         
         // Column rows arrive in TBCORD order, so the generated column order follows the
         // dictionary; a change in that order alone makes tableChanged report a difference.
         while (!fieldCRAT.isEof())
         {
            // column type
            int tipoA = CUtil.StringToInt(
               fieldCRAT.readString(1));

            if (!bFirstField)
            {
               sSQL += ", ";
            }
            
            bFirstField = false;
            
            // append field name
            sSQL += "\"" + fieldCRAT.readString(0) + "\"";
            
            // Type codes map as 1 to text, 2 to INT, 3 to NUMERIC and 4 to 6 to NTEXT.
            // integrateSecondFile quotes values of types 1 and 4 to 6 and writes the rest bare, so
            // the two mappings must change together. Any other code aborts the whole run.
            switch (tipoA)
            {
               case 1:
                  nField = CUtil.StringToInt(
                     fieldCRAT.readString(2));  // column size
                  // Example: size 40 gives NVARCHAR(40), while size 300 or a negative size gives
                  // NTEXT.
                  if ((nField <= 255) && (nField >= 0))
                  {
                     sSQL += " NVARCHAR(" + 
                        CUtil.intToText(nField) + 
                        ")";
                  }
                  else
                  {
                     sSQL += " NTEXT";
                  }

                  break;
                  
               case 2:
                  sSQL += " INT";
                  break;
                  
               case 3:
                  // Size and decimals are copied as text, so size 10 with 2 decimals gives
                  // NUMERIC(10,2).
                  sSQL += " NUMERIC(" + 
                     fieldCRAT.readString(2) + 
                     "," + fieldCRAT.readString(3) + 
                     ")";
                  break;
                  
               case 4:
                  sSQL += " NTEXT";
                  break;
                  
               case 5:
                  sSQL += " NTEXT";
                  break;
                  
               case 6:
                  sSQL += " NTEXT";
                  break;
                  
               default:
                  CUtil.showDialogOnUiThread(
                     "", 
                     "Invalid column type!",
                     this.dialog,
                     this.dialog.activity);
                  dbCRAT.rollback(
                     "_ZK_CarregaTabelas_KZ_");
                  tableCRAT.close();
                  fieldCRAT.close();
                  indexCRAT.close();
                  dbCRAT.close();
                  return false;
            }
               
            // primary key column
            if (CUtil.StringToInt(fieldCRAT.readString(4)) == 1)
            {
               if (sPK.equals(""))
               {
                  sPK = "PRIMARY KEY (\"" + 
                     fieldCRAT.readString(0) + 
                     "\"";
               }
               else
               {
                  sPK += ",\"" + 
                     fieldCRAT.readString(0) + 
                     "\"";
               }
            }

            fieldCRAT.moveNext();
         }
         
         // Example: key columns ID and LINE give ,PRIMARY KEY ("ID","LINE") after this line.
         if (!sPK.equals(""))
         {
            sPK = "," + sPK + ")";
         }
         
         // add the sync column
         sSQL += ", M_SYN NVARCHAR(1)" + sPK + ")";
         
         // Worked example: for table T with key column ID of type 2 and NAME of type 1 size 40,
         // the text is Create Table "T" ("ID" INT, "NAME" NVARCHAR(40), M_SYN NVARCHAR(1),PRIMARY
         // KEY ("ID")). tableChanged compares exactly this text with sqlite_master, so changing
         // spacing or wording here makes every existing table count as changed on the next run.
         bCreateTable = bCreate;
         boolean bCopyDataFromOldTable = false;
         boolean okFlushData = true;

         if (!bCreate)
         {
            // check if need alter
            int changed;
            
            // tableChanged also returns true when the table does not exist yet. A new dictionary
            // table therefore takes the rename path, where renameOldTable finds nothing and
            // returns false.
            if (tableChanged(
                  db,
                  sTAB,
                  sSQL,
                  errorHolder))
            {
               changed = 1;
            }
            else
            {
               changed = 2;
            }

            // The error holder is checked before changed is used, because tableChanged also
            // returns false when its query fails.
            if (!errorHolder.value.equals(""))
            {
               CUtil.showDialogOnUiThread(
                  "", 
                  "Error comparing table \"" + 
                  sTAB + 
                  "\" structure!\r\n" + 
                  errorHolder.value,
                  this.dialog,
                  this.dialog.activity);
               dbCRAT.rollback(
                  "_ZK_CarregaTabelas_KZ_");
               tableCRAT.close();
               fieldCRAT.close();
               indexCRAT.close();
               dbCRAT.close();
               return false;
            }

            if (changed == 1)
            {
               // okFlushData is false when there was no old table; that turns off the copy below
               // while the CREATE still runs.
               okFlushData = renameOldTable(
                  db,
                  dbParam,
                  sTAB,
                  errorHolder);

               // renameOldTable returns true even when the rename itself fails, so this error
               // check, not its result, is what stops the run.
               if (!errorHolder.value.equals(""))
               {
                  CUtil.showDialogOnUiThread(
                     "", 
                     "Error renaming old table \"" + 
                     sTAB + 
                     "\"!\r\n" + 
                     errorHolder.value,
                     this.dialog,
                     this.dialog.activity);
                  dbCRAT.rollback(
                     "_ZK_CarregaTabelas_KZ_");
                  tableCRAT.close();
                  fieldCRAT.close();
                  indexCRAT.close();
                  dbCRAT.close();
                  return false;
               }

               // create table
               bCreateTable = true;
               bCopyDataFromOldTable = true;
            }
            else
            {
               // keep the existing table
               bCreateTable = false;   
               bCopyDataFromOldTable = false;
            }
         }

         if (bCreateTable)
         {
            if (!dbCRAT.execute(sSQL))
            {
               CUtil.showDialogOnUiThread(
                  "", 
                  "Error creating table " + 
                  sTAB + 
                  "!\r\n" + 
                  dbCRAT.error,
                  this.dialog,
                  this.dialog.activity);
               dbCRAT.rollback(
                  "_ZK_CarregaTabelas_KZ_");
               tableCRAT.close();
               fieldCRAT.close();
               indexCRAT.close();
               dbCRAT.close();
               return false;
            }
         }

         // The copy must follow the CREATE, because copyTableData reads the new table's columns to
         // build its INSERT list.
         if (bCopyDataFromOldTable)
         {
            if (okFlushData)
            {
               if (!copyTableData(
                  db,
                  sTAB,
                  errorHolder))
               {
                  CUtil.showDialogOnUiThread(
                     "", 
                     "Error transfering data from old table \"" + 
                     sTAB + 
                     "\"!\r\n" + 
                     errorHolder.value,
                     this.dialog,
                     this.dialog.activity);
                  dbCRAT.rollback(
                     "_ZK_CarregaTabelas_KZ_");
                  tableCRAT.close();
                  fieldCRAT.close();
                  indexCRAT.close();
                  dbCRAT.close();
                  return false;
               }
            }
         }

         // criar os indices da tabela
         if (!fieldCRAT.execute(
                  "Select INDIDI From MFIND Where INDIDO = " + 
                  sIDO + 
                  " Group By INDIDI"))
         {
            CUtil.showDialogOnUiThread(
               "", 
               "Error reading the tables from the Data Base!\r\n" + 
               fieldCRAT.error,
               this.dialog,
               this.dialog.activity);
            dbCRAT.rollback(
                  "_ZK_CarregaTabelas_KZ_");
               tableCRAT.close();
            fieldCRAT.close();
            indexCRAT.close();
            dbCRAT.close();
            return false;
         }
         
         // fieldCRAT is reused here for the distinct index ids, which is why the column loop above
         // must finish before this query replaces its rows.
         fieldCRAT.moveFirst();
         String sID = "";
         
         while (!fieldCRAT.isEof())
         {
            if (!indexCRAT.execute(
               "Select INDIDI, INDTBL, INDCOL, INDWAY, INDORD " + 
               "From MFIND " + 
               "Where INDIDI = " + 
               fieldCRAT.readString(0) + 
               " Order By INDORD"))
            {
               CUtil.showDialogOnUiThread(
                     "", 
                     "Error reading the tables from the Data Base!\r\n" + 
                     indexCRAT.error,
                     this.dialog,
                     this.dialog.activity);
                  dbCRAT.rollback(
                     "_ZK_CarregaTabelas_KZ_");
                  tableCRAT.close();
                  fieldCRAT.close();
                  indexCRAT.close();
                  dbCRAT.close();
                  return false;
            }
            
            indexCRAT.moveFirst();
            String sSQLI = "";

            // Example: index 7 of table T over A with INDWAY 1 and B with INDWAY 2 builds Create
            // Index "INDEX_T_7" On "T" ("A" Asc, "B" Desc). The ON table comes from INDTBL of the
            // first row, while the index name uses sTAB.
            while (!indexCRAT.isEof())
            {
               if (sSQLI.equals(""))
               {
                  sSQLI = "Create Index \"" + 
                     "INDEX_" + sTAB + "_" + indexCRAT.readString(0) + 
                     "\" On \"" + indexCRAT.readString(1) + 
                     "\" (" + "\"" +
                     indexCRAT.readString(2) + 
                     "\" " ;
   
                  // sID is the id used in the name passed to indexChanged and dropIndex; it equals
                  // the id inside sSQLI because both come from the first row.
                  sID = indexCRAT.readString(0);
               }
               else
               {
                  sSQLI += ", \"" +
                     indexCRAT.readString(2) + 
                     "\" " ;
               }

               if (CUtil.StringToInt(indexCRAT.readString(3)) == 2)
               {
                  sSQLI += "Desc";
               }
               else
               {
                  sSQLI += "Asc";
               }
               
               indexCRAT.moveNext();
            }
            
            sSQLI += ")";
            
            int changed = 0;
            
            // A table created in this run has no indexes yet, so its indexes are created without
            // any comparison.
            if (bCreateTable)
            {
               changed = 1;
            }
            else
            {
               if (indexChanged(
                     db,
                     sTAB,
                     "INDEX_" + sTAB + "_" + sID,
                     sSQLI,
                     errorHolder))
               {
                  changed = 1;
               }
               else
               {
                  changed = 2;
               }

               if (!errorHolder.value.equals(""))
               {
                  CUtil.showDialogOnUiThread(
                     "", 
                     "Error comparing table \"" + 
                     sTAB + 
                     "\" index structure!\r\n" + 
                     errorHolder.value,
                     this.dialog,
                     this.dialog.activity);
                  dbCRAT.rollback(
                     "_ZK_CarregaTabelas_KZ_");
                  tableCRAT.close();
                  fieldCRAT.close();
                  indexCRAT.close();
                  dbCRAT.close();
                  return false;
               }
            
               // The result of dropIndex is not checked. When the index is missing, which
               // indexChanged also reports as changed, the failed drop does not stop the create
               // below.
               if (changed == 1)
               {
                  // delete index
                  dropIndex(
                     db,
                     "INDEX_" + sTAB + "_" + sID,
                     errorHolder);
               }
            }
            
            if (changed == 1)
            {
               if (!dbCRAT.execute(sSQLI))
               {
                  CUtil.showDialogOnUiThread(
                        "", 
                        "Error creating index on table \"" + 
                        sTAB + 
                        "\"!\r\n" + 
                        dbCRAT.error,
                        this.dialog,
                        this.dialog.activity);
                     dbCRAT.rollback(
                        "_ZK_CarregaTabelas_KZ_");
                     tableCRAT.close();
                     fieldCRAT.close();
                     indexCRAT.close();
                     dbCRAT.close();
                     return false;
               }
            }
   
            fieldCRAT.moveNext();
         }
         
         // A kept table may still carry indexes whose ids were removed from MFIND. A rebuilt table
         // has none left, because renameOldTable dropped them from the moved table.
         if (!bCreateTable)
         {
            // delete non used indexes
            if (!deleteOldIndexes(
               db,
               dbParam,
               sTAB,
               sIDO,
               false,
               errorHolder))
            {
               CUtil.showDialogOnUiThread(
                  "", 
                  "Error deleting old indexes on table \"" + 
                  sTAB + 
                  "\"!\r\n" + 
                  errorHolder.value,
                  this.dialog,
                  this.dialog.activity);
               dbCRAT.rollback(
                  "_ZK_CarregaTabelas_KZ_");
               tableCRAT.close();
               fieldCRAT.close();
               indexCRAT.close();
               dbCRAT.close();
               return false;
            }
         }

         tableCRAT.moveNext();
      }
      
      // update tables
      if (!tableCRAT.execute(
         "Update MFTAB Set TABSYN = 'Y'"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error updating tables!\r\n" + 
            tableCRAT.error,
            this.dialog,
            this.dialog.activity);
         dbCRAT.rollback(
            "_ZK_CarregaTabelas_KZ_");
         tableCRAT.close();
         fieldCRAT.close();
         indexCRAT.close();
         dbCRAT.close();
         return false;
      }
      
      if (!tableCRAT.execute(
         "Update MFTBC Set TBCSYN = 'Y'"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error updating tables!\r\n" + 
            tableCRAT.error,
            this.dialog,
            this.dialog.activity);
         dbCRAT.rollback(
            "_ZK_CarregaTabelas_KZ_");
         tableCRAT.close();
         fieldCRAT.close();
         indexCRAT.close();
         dbCRAT.close();
         return false;
      }
      
      // commit
      if (!dbCRAT.commit(
            "_ZK_CarregaTabelas_KZ_"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error commiting transaction!\r\n" + 
            dbCRAT.error,
            this.dialog,
            this.dialog.activity);
         tableCRAT.close();
         fieldCRAT.close();
         indexCRAT.close();
         dbCRAT.close();
         return false;
      }
      
      tableCRAT.close();
      fieldCRAT.close();
      indexCRAT.close();
      dbCRAT.close();
      
      return true;
   }

   /**
    * Runs one exchange through SyncEngine using the settings held by the dialog, and returns true
    * only when synchronize returns 0. An empty project.sinc is written to the ToPC folder first. A
    * progress dialog is shown on the UI thread for the length of the exchange.
    */
   boolean transferFiles(String macParams)
   {
      reportStatus("Transfering files...");

      boolean isCompress = this.dialog.compress;
      
      // The compress flag reaches synchronize as 1 or 0.
      String szCompress = (isCompress) ? "1" : "0"; 

      writeFile(
         CUtil.normalizePath(
         CDadosCarregados.dataPath + 
         "\\ToPC\\project.sinc"),
         "");
      
      // Connection type "3" consults acceptParams before the exchange and acceptPath after it.
      if (this.dialog.connectionType.equals("3"))
      {
         if (!acceptParams(
            this.dialog.sharePath,
            this.dialog.shareAddress,
            this.dialog.shareUser,
            this.dialog.sharePassword))
         {
            return false;
         }
      }
      
      String mac = "";

      // Spaces in the server host are replaced, so "main host" is passed as "main_host".
      mac = CDadosCarregados.serverHost.replace(' ', '_');
      
      // Both UI actions below capture i, setting and later dismissing its progressDialog, and the
      // engine receives the same importer.
      FileImporter i =
         new FileImporter(
            this.dialog,
            this.dialog.activity);
      
      // The progress dialog is built on the UI thread. Being non-cancelable, it cannot be closed
      // by the back key while the exchange runs.
      CUtil.runOnUiThread(
         true,
         this.dialog.activity,
         new UiAction()
         {
            @Override
            public void run()
            {
               i.progressDialog =
                  new ProgressDialog2(
                     SyncHelper.this.dialog);
               i.progressDialog.setCancelable(false);
               i.progressDialog.show();
            }
         });
   
      // Arguments follow the order of the SyncEngine constructor, and most arrive as text
      // converted with CUtil.StringToInt. The ToPDA and ToPC folders under the data path are
      // passed as the two folder arguments.
      int syncResult = new SyncEngine(
         i,
         CUtil.StringToInt(this.dialog.connectionType), 
         CUtil.StringToInt(this.dialog.connectionSubtype), 
         this.dialog.hostName, 
         this.dialog.shareAddress, 
         CUtil.StringToInt(this.dialog.retryCount),
         CUtil.StringToInt(this.dialog.retryDelay), 
         CUtil.StringToInt(this.dialog.blockSize), 
         CUtil.StringToInt(this.dialog.portNumber), 
         this.dialog.proxyHost, 
         CUtil.StringToInt(this.dialog.proxyPort), 
         CUtil.StringToInt(this.dialog.timeoutSeconds), 
         "X", 
         CUtil.normalizePath(
            CDadosCarregados.dataPath + "\\ToPDA"),
         CUtil.normalizePath(
            CDadosCarregados.dataPath + "\\ToPC"),
         CDadosCarregados.terminalModel,
         CUtil.StringToInt(CDadosCarregados.terminalCode),
         mac,
         CDadosCarregados.configCode,
         CDadosCarregados.minPrintLines, 
         true, 
         this.dialog.syncListener, 
         this.dialog.syncHandler,
         macParams)
         .synchronize(
            CUtil.StringToInt(szCompress));

      // Dismissal runs after synchronize returns, whatever its result.
      CUtil.runOnUiThread(
         true,
         this.dialog.activity,
         new UiAction()
         {
            @Override
            public void run()
            {
               i.progressDialog.dismiss();
            }
         });
      
      if (this.dialog.connectionType.equals("3"))
      {
         acceptPath( // returns true
            this.dialog.sharePath);
      }

      return (syncResult == 0);
   }
   
   /**
    * Drops one index, quoted by name, in the database behind dbParam. On failure it puts the
    * statement and the driver error in errorHolder and returns false.
    */
   boolean dropIndex(
      DbConnection dbParam,
      String indexName,
      StringHolder errorHolder)
   {
      errorHolder.value = "";
      DbQuery rsT = new DbQuery(dbParam);
      
      String sSQL = "Drop Index \"" + indexName + "\"";
      
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      rsT.close();
      return true;
   }

   /**
    * Drops indexes of tableName found in sqlite_master. With fullDelete, every index except
    * SQLite's automatic ones is dropped, since those cannot be dropped directly. Otherwise only
    * indexes named INDEX_<tableName>_... are considered, and one is dropped when its id suffix is
    * no longer listed in MFIND for idTabela. The index list comes from dbParam and the MFIND
    * lookup from dbMetadata.
    */
   boolean deleteOldIndexes(
      DbConnection dbParam,
      DbConnection dbMetadata, 
      String tableName, 
      String idTabela,
      boolean fullDelete,
      StringHolder errorHolder)
   {
      errorHolder.value = "";
      DbQuery rsT = new DbQuery(dbParam);
      DbQuery rsT2 = new DbQuery(dbMetadata);
      String sSQL;
      
      // get the indexes of this table
      if (fullDelete)
      {
         sSQL = "Select name from sqlite_master " + 
            "Where type='index' COLLATE NOCASE " + 
            "And tbl_name='" + 
            tableName + 
            "' COLLATE NOCASE And name Not Like 'sqlite_autoindex%'";
      }
      else
      {
         sSQL = "Select name from sqlite_master " + 
            "Where type='index' COLLATE NOCASE " + 
            "And tbl_name='" + 
            tableName + 
            "' COLLATE NOCASE " + 
            "And name Like 'INDEX_" + 
            tableName + 
            "_%' COLLATE NOCASE";
      }
      
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         rsT2.close();
         return false;
      }
      
      rsT.moveFirst();
      
      while (!rsT.isEof())
      {
         if (fullDelete)
         {
            if (!dropIndex(
                  dbParam,
                  rsT.readString(0),
                  errorHolder))
            {
               rsT.close();
               rsT2.close();
               return false;
            }
         }
         else
         {
            // Example: INDEX_ORDER_LINES_12 gives the suffix 12 after the last underscore, which
            // is spliced unquoted into the MFIND query.
            String s = rsT.readString(0);
            int nPos = s.lastIndexOf('_');
            
            if (nPos >= 0)
            {
               nPos++;
               sSQL = "Select INDIDI " + 
                  "From MFIND " + 
                  "Where INDIDO = " + 
                  idTabela + 
                  " And INDIDI=" +
                  CUtil.rightFrom(s, nPos);
               
               if (!rsT2.execute(sSQL))
               {
                  errorHolder.value = sSQL + "\r\n" + rsT2.error;
                  rsT.close();
                  rsT2.close();
                  return false;
               }
               
               rsT2.moveFirst();
               
               // No MFIND row for that id means the index is no longer defined, so it is dropped;
               // a failed drop ends the loop with errorHolder set.
               if (rsT2.isEof())
               {
                  if (!dropIndex(
                        dbParam,
                        rsT.readString(0),
                        errorHolder))
                  {
                     rsT.close();
                     rsT2.close();
                     return false;
                  }
               }
            }
            
         }
         
         // next retrieved index
         rsT.moveNext();
      }

      rsT.close();
      rsT2.close();
      return true;
   }

   /**
    * Deletes the import and export files named in CDadosCarregados, skipping any empty path.
    * Delete results are ignored and true is returned.
    */
   boolean deleteSyncFiles()
   {
      reportStatus("Deleting synchronized files!");
      File file;
      
      if (!CDadosCarregados.importPath.equals(""))
      {
         file = new File(CDadosCarregados.importPath);
         file.delete();
      }
   
      if (!CDadosCarregados.exportPath.equals(""))
      {
         file = new File(CDadosCarregados.exportPath);
         file.delete();
      }

      return true;
   }

   /**
    * Overwrites filename with contents and returns false if opening or writing throws. With
    * useDefaultTheme the text goes through FileWriter in the platform default charset; otherwise
    * CUtil.toIso88591Bytes encodes it first.
    */
   boolean writeFile(
      String filename, 
      String contents)
   {
      FileWriter out1 = null;
      FileOutputStream out2 = null;
      
      if (CDadosCarregados.useDefaultTheme)
      {
         try
         {
            out1 = new FileWriter(filename, false);
         
            // write to file
            out1.write(contents);
         
            // close
            out1.close();
         }
         catch (Exception exception)
         {
            // Closes the writer if it was opened before the failure; a close error is ignored so
            // that the false result stands.
            if (out1 != null)
            {
               try 
               { 
                  out1.close(); 
               }
               catch (Exception closeException) {}
            }
            
            return false;
         }
      }
      else
      {
         try
         {
            out2 = new FileOutputStream(filename, false);
         
            // write to file
            out2.write(CUtil.toIso88591Bytes(contents));
         
            // close
            out2.close();
         }
         catch (Exception exception)
         {
            if (out2 != null)
            {
               try 
               { 
                  out2.close(); 
               }
               catch (Exception closeException) {}
            }
            
            return false;
         }
      }

      return true;
   }
   
   /**
    * Writes one message to CDadosCarregados.syncLogFile. The file is truncated on each call, so
    * after an import only the last message remains. Write errors are swallowed.
    */
   void writeErrorFile(
      String contents)
   {
      FileWriter out = null;
      
      try
      {
         out = new FileWriter(
            CDadosCarregados.syncLogFile);
         
         // write to file
         out.write(contents);
         
         // close
         out.close();
      }
      catch (Exception exception)
      {
         if (out != null)
         {
            try { out.close(); }
            catch (Exception closeException) {}
         }
      }
   }

   /**
    * Returns the SELECT expression that fills targetColumn when copying from the old table. It is
    * the quoted source column name when a source column has the same name ignoring case; otherwise
    * it is 0 for numeric types and '' for all others. Example: target Price typed NUMERIC(10,2)
    * with no source match gives 0, while a source column PRICE gives "PRICE" in the source
    * spelling.
    */
   String defaultValueFor(
      int nColumns, 
      String[] columns,
      String[] columnTypes,
      String targetColumn,
      String columnType)
   {
      boolean isNumeric = false;
      
      // A type counts as numeric when it starts with INT, NUMERIC, REAL or DECIMAL, ignoring case,
      // so INTEGER also counts.
      isNumeric = 
         (CUtil.leftText(columnType, 3).equalsIgnoreCase("INT"));
      
      isNumeric = (
         CUtil.leftText(columnType, 7).equalsIgnoreCase("NUMERIC")) 
         ? true 
         : isNumeric; 

      isNumeric = (
         CUtil.leftText(columnType, 4).equalsIgnoreCase("REAL")) 
         ? true  
         : isNumeric;
      
      isNumeric = (
         CUtil.leftText(columnType, 7).equalsIgnoreCase("DECIMAL")) 
         ? true 
         : isNumeric; 

      for (int i = 0; i < nColumns; i++)
      {
         if (targetColumn.equalsIgnoreCase(columns[i]))
         {
            return "\"" + columns[i] + "\"";
         }
      }
      
      if (isNumeric)
      {
         return "0";
      }
      
      return "''";
   }

   /**
    * Runs INSERT OR REPLACE with a parenthesized column list and value list, for example ("ID",
    * M_SYN) Values(7, 'Y'). A row with the same primary key is replaced instead of failing.
    * Returns false when the statement fails.
    */
   boolean insertOrReplace(
      String sTableName, 
      String sSQL,
      String columnsStr,
      DbQuery rsT)
   {
      if (!rsT.execute(
            "Insert Or Replace Into \"" + 
            sTableName + 
            "\" " +
            columnsStr +
            " Values" +
            sSQL))
      {
         return false;
      }
      
      return true;
   }

   /**
    * Forwards the text to the dialog's showStatus.
    */
   void reportStatus(String message)
   {
      this.dialog.showStatus(message);
   }

   /**
    * Returns true when the named index of tableName is missing, or when its stored CREATE text
    * differs from sql ignoring case. Returns false when the two match. A failed query also returns
    * false but sets errorHolder, so callers check errorHolder before trusting false.
    */
   boolean indexChanged(
      DbConnection dbParam,
      String tableName,
      String indexName,
      String sql,
      StringHolder errorHolder)
   {
      errorHolder.value = "";
      DbQuery rsT = new DbQuery(dbParam);
      String sSQL;
      
      sSQL = "Select sql from sqlite_master " + 
         "Where type='index' COLLATE NOCASE " + 
         "And name='" + 
         indexName + 
         "' COLLATE NOCASE " + 
         "And tbl_name='" + 
         tableName + 
         "' COLLATE NOCASE";
      
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      rsT.moveFirst();
      
      // A missing index counts as changed, so the caller goes on to create it.
      if (rsT.isEof())
      {
         rsT.close();
         return true;
      }
      
      if (sql.equalsIgnoreCase(rsT.readString(0)))
      {
         rsT.close();
         return false;
      }

      rsT.close();
      return true;
   }

   /**
    * Moves tableName aside to _Kalipso_Temp_Table_For_Data_Transfer_ so a new table can take the
    * name and be filled from it. Returns false when the lookup fails (errorHolder set) or the
    * table does not exist (errorHolder empty), which tells the caller there is nothing to copy.
    * Otherwise it returns true, with errorHolder set if the rename or the index cleanup failed.
    */
   boolean renameOldTable(
      DbConnection targetDb,
      DbConnection dbParam,
      String tableName, 
      StringHolder errorHolder)
   {
      errorHolder.value = "";
      DbQuery rsT = new DbQuery(targetDb);
      String sSQL;
      
      // get the table definition
      sSQL = "Select sql from sqlite_master " + 
         "Where type='table' COLLATE NOCASE " + 
         "And name='" + 
         tableName + 
         "' COLLATE NOCASE " + 
         "And tbl_name='" + 
         tableName + 
         "' COLLATE NOCASE";
      
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      rsT.moveFirst();
      
      if (rsT.isEof())
      {
         rsT.close();
         return false;
      }

      // A temp table left from before is dropped first; the result is ignored because the table
      // may not exist.
      rsT.execute(
         "Drop Table _Kalipso_Temp_Table_For_Data_Transfer_");

      sSQL = "Alter Table \"" + 
            tableName + 
            "\" Rename To _Kalipso_Temp_Table_For_Data_Transfer_";
      
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return true;
      }
      
      // SQLite index names are unique per database and survive a table rename. The moved table's
      // INDEX_<tableName>_n indexes are therefore dropped to free those names for the new table. A
      // failure ends up in errorHolder, which the caller checks.
      deleteOldIndexes(
         targetDb, 
         dbParam, 
         "_Kalipso_Temp_Table_For_Data_Transfer_",
         "",
         true,
         errorHolder);
      
      rsT.close();
      return true;
   }

   /**
    * Copies rows from the temp table into tableName, filling each target column from the
    * same-named source column, else 0 or ''. Example: target columns ID, NAME and QTY (INT) with
    * source columns ID and NAME build Insert Into "T" ("ID", "NAME", "QTY") Select "ID", "NAME", 0
    * From _Kalipso_Temp_Table_For_Data_Transfer_. Source columns missing from the target are not
    * copied.
    */
   boolean copyTableData(
      DbConnection targetDb,
      String tableName, 
      StringHolder errorHolder)
   {
      errorHolder.value = "";
      String sSQL;
      DbQuery rsT = new DbQuery(targetDb);
      
      // get columns of this table
      sSQL = "Pragma Table_Info(\"" + 
            tableName +
            "\")";
      
      // Table_Info returns one row per column, with the name at index 1 and the declared type at
      // index 2, so the row count gives the column count.
      if (!rsT.execute(sSQL, true))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      int nColumns = rsT.getRowCount();
      
      if (nColumns == 0)
      {
         errorHolder.value = sSQL + "\r\nNo columns found!";
         return false;
      }
      
      String[] columns = new String[nColumns];
      String[] columnTypes = new String[nColumns];
      int i = 0;
      
      rsT.moveFirst();
      
      while (!rsT.isEof())
      {
         columns[i] = rsT.readString(1);
         columnTypes[i] = rsT.readString(2);
         i++;
         rsT.moveNext();
      }
      
      // get columns of the source table
      sSQL = "Pragma Table_Info(" + 
            "_Kalipso_Temp_Table_For_Data_Transfer_" +
            ")";
      
      // The temp name is not quoted here; it has no characters that need quoting.
      if (!rsT.execute(sSQL, true))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      int nSourceColumns = rsT.getRowCount();
      
      if (nSourceColumns == 0)
      {
         errorHolder.value = sSQL + "\r\nNo columns found!";
         rsT.close();
         return false;
      }
      
      String[] sourceColumns = new String[nSourceColumns];
      String[] sourceColumnTypes = new String[nSourceColumns];
      i = 0;
      
      rsT.moveFirst();
      
      while (!rsT.isEof())
      {
         sourceColumns[i] = rsT.readString(1);
         sourceColumnTypes[i] = rsT.readString(2);
         i++;
         rsT.moveNext();
      }

      // make sql
      sSQL = "Insert Into \"" + 
         tableName;
      sSQL += "\" (";
      
      // sAux collects the SELECT expressions in the same order as the INSERT column list, so each
      // target column lines up with its source value.
      String sAux = "Select ";
      boolean bFirst = true;

      for (i = 0; i < nColumns; i++)
      {
         if (!bFirst)
         {
            sSQL += ", ";
            sAux += ", ";
         }
         
         sSQL += "\"" + columns[i] + "\"";
         sAux += defaultValueFor(
            nSourceColumns,
            sourceColumns,
            sourceColumnTypes,
            columns[i],
            columnTypes[i]);
         
         bFirst = false;
      }
      
      sSQL += ") ";
      sSQL += sAux;
      sSQL += " From _Kalipso_Temp_Table_For_Data_Transfer_";
      
      // execute put
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      rsT.close();
      return true;
   }

   static boolean acceptParams(
      String tcpIp, 
      String address, 
      String username, 
      String password)
   {
      return true;
   }

   static boolean acceptPath(String path)
   {
      return true;
   }

   /**
    * Same test as indexChanged but for a table: true when the table is absent or its stored CREATE
    * text differs from sql ignoring case. It returns false on a match, and also on a failed query,
    * which sets errorHolder. SQLite keeps the CREATE text as written, so the comparison holds only
    * while createTables generates identical text.
    */
   boolean tableChanged(
      DbConnection dbParam,
      String tableName,
      String sql,
      StringHolder errorHolder)
   {
      errorHolder.value = "";
      DbQuery rsT = new DbQuery(dbParam);
      String sSQL;
      
      // get the table definition
      sSQL = "Select sql from sqlite_master " + 
         "Where type='table' COLLATE NOCASE " + 
         "And name='" + 
         tableName + 
         "' COLLATE NOCASE " + 
         "And tbl_name='" + 
         tableName + 
         "' COLLATE NOCASE";
      
      if (!rsT.execute(sSQL))
      {
         errorHolder.value = sSQL + "\r\n" + rsT.error;
         rsT.close();
         return false;
      }
      
      rsT.moveFirst();
      
      if (rsT.isEof())
      {
         rsT.close();
         return true;
      }
      
      if (sql.equalsIgnoreCase(rsT.readString(0)))
      {
         rsT.close();
         return false;
      }

      rsT.close();
      return true;
   }

   /**
    * Imports the file at CDadosCarregados.importPath into db inside the transaction
    * _ZK_LeFichSinc2_KZ_, reading column layouts from MFTBC and MFTAB through dbParam. Each line
    * is lineStart, an operation character, fieldSeparator, and the table name ended by
    * fieldSeparator or lineEnd. An A line then carries one value per dictionary column, separated
    * by fieldSeparator and ended by lineEnd. Read errors and cancellation roll back and return
    * false; a bad separator or a failed insert only sets hasError, and the rest is committed.
    */
   boolean integrateSecondFile(
      DbConnection dbParam,
      DbConnection db)
   {
      long tCrono = CUtil.uptimeMillis();

      // open the second synchronization file
      CharFileReader fic = new CharFileReader(10000);
      // A file that cannot be opened is treated as nothing to import, and no transaction is
      // started.
      if (!fic.open(CDadosCarregados.importPath))
         return true;
      
      reportStatus("Integrating second synchronization file ...");
      
      CharHolder cValueHolder = new CharHolder(' ');
      CharHolder cOpHolder = new CharHolder(' ');
      DbQuery rsT = new DbQuery(db);
      DbQuery rsTAT = new DbQuery(dbParam);
      
      // begin transaction 
      if (!rsT.beginTransaction("_ZK_LeFichSinc2_KZ_"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error in begin transaction!\r\n" + 
            rsT.error,
            this.dialog,
            this.dialog.activity);
         rsT.close();
         rsTAT.close();
         return false;
      }
      
      this.opCounter = 0;
      // nTypes, sMasks and sColumns cache the layout of sCurEntity, so consecutive lines for the
      // same table query the dictionary only once.
      int[] nTypes = null;
      String[] sMasks = null;
      String sCurEntity = "";
      String sColumns = "";
      int nRecords = 0;
      boolean bShowWait = false;
      int nValues = 0;
      
      while (true)
      {
         this.opCounter++;
         nRecords++;
         
         // Cancellation is checked on passes 5, 10 and so on up to 50; a cancel rolls back every
         // record already read in this import.
         if (((this.opCounter % 5) == 0) && this.dialog.isCancelled())
         {
            CUtil.showDialogOnUiThread(
               "", 
               "Data importation canceled!",
               this.dialog,
               this.dialog.activity);
            fic.close();
            rsT.rollback("_ZK_LeFichSinc2_KZ_");
            rsT.close();
            rsTAT.close();
            return false;
         }

         // keep the device awake and show progress
         if (this.opCounter >= 50)
         {
            // Every 50 passes the screen is woken. bShowWait alternates, so a count is shown only
            // every second time, at records 100, 200 and so on.
            CUtil.wakeScreen(
               this.dialog);

            this.opCounter = 0;
            
            if (bShowWait)
               reportStatus(
                  CUtil.intToText(nRecords) + 
                  " ...");
            
            bShowWait = !bShowWait;
         }

         // End of file here ends the loop normally, and the transaction is committed below.
         if (!fic.read(cValueHolder))
         {
            break;
         }
         
         // look for the line start marker
         while (cValueHolder.value != this.lineStart)
         {
            // Characters before the next lineStart are skipped, including a lineEnd left unread by
            // the previous line. Reaching the end of the file while scanning is also a normal
            // finish and commits the transaction.
            if (!fic.read(cValueHolder))
            {
               // elapsed time, for debugging
               CUtil.LongToString(CUtil.uptimeMillis() - tCrono);
               
               fic.close();
               reportStatus("File successfully read");
               
               // finish the transaction
               if (!rsT.commit("_ZK_LeFichSinc2_KZ_"))
               {
                  CUtil.showDialogOnUiThread(
                     "", 
                     "Error in commit transaction!\r\n" + 
                     rsT.error,
                     this.dialog,
                     this.dialog.activity);
                  rsT.close();
                  rsTAT.close();
                  return false;
               }
               
               rsT.close();
               rsTAT.close();
               return true;
            }
         }

         // read operation code
         if (!fic.read(cOpHolder))
         {
            CUtil.showDialogOnUiThread(
               "", 
               "Error reading file. Unable to read operation.",
               this.dialog,
               this.dialog.activity);
            writeErrorFile(
               "Error reading file. Unable to read operation.");
            fic.close();
            reportStatus(
               "Error reading file. Unable to read operation.");
            rsT.rollback("_ZK_LeFichSinc2_KZ_");
            rsT.close();
            rsTAT.close();
            return false;
         }
         
         // read field separator
         if (!fic.read(cValueHolder)) 
         {
            CUtil.showDialogOnUiThread(
               "", 
               "Error reading file. Unable to read separator between the operation and the table name.",
               this.dialog,
               this.dialog.activity);
            writeErrorFile(
               "Error reading file. Unable to read separator between the operation and the table name.");
            fic.close();
            reportStatus(
               "Error reading file. Unable to read separator between the operation and the table name.");
            rsT.rollback("_ZK_LeFichSinc2_KZ_");
            rsT.close();
            rsTAT.close();
            return false;
         }
         
         // check the field separator
         if (cValueHolder.value != this.fieldSeparator)
         {
            writeErrorFile(
               "Error reading file. Unable to read separator between the operation and the table name.");
            reportStatus(
               "Error reading file. Unable to read separator between the operation and the table name.");
            // The line is abandoned and the loop goes back to scanning for lineStart, so one
            // malformed line does not stop the import.
            hasError = true;
            continue;
         }

         // read table name
         if (!fic.read(cValueHolder)) 
         {
            CUtil.showDialogOnUiThread(
               "", 
               "Error reading file. Unable to read name of the table.",
               this.dialog,
               this.dialog.activity);
            writeErrorFile(
               "Error reading file. Unable to read name of the table.");
            fic.close();
            reportStatus(
               "Error reading file. Unable to read name of the table.");
            rsT.rollback("_ZK_LeFichSinc2_KZ_");
            rsT.close();
            rsTAT.close();
            return false;
         }

         // The name starts with the character already read, and the terminator is not added. After
         // the loop, cValueHolder holds that terminator, which the K branch checks.
         String s = String.valueOf(cValueHolder.value);
         
         // while the table name still not finish
         while ((cValueHolder.value != this.fieldSeparator) && (cValueHolder.value != this.lineEnd))
         {
            if (!fic.read(cValueHolder))
            {
               CUtil.showDialogOnUiThread(
                  "", 
                  "Error reading file. Unable to finish reading name of the table.",
                  this.dialog,
                  this.dialog.activity);
               writeErrorFile(
                  "Error reading file. Unable to finish reading name of the table.");
               fic.close();
               reportStatus(
                  "Error reading file. Unable to finish reading name of the table.");
               rsT.rollback("_ZK_LeFichSinc2_KZ_");
               rsT.close();
               rsTAT.close();
               return false;
            }
            
            if ((cValueHolder.value != this.fieldSeparator) && (cValueHolder.value != this.lineEnd))
            {
               s += String.valueOf(cValueHolder.value);
            }
         }

         // put the entity name
         String entity = CUtil.utf8Text(
            CUtil.stringToBytes(s));

         // verify the operation
         char cOp = cOpHolder.value;
         
         // Operation codes other than A and K, in either case, are read and ignored.
         if ((cOp == 'A') || (cOp == 'a'))   // insert or replace a record
         {
            // Example: for table T with columns ID (type 2) and NAME (type 1), the layout query
            // gives sColumns ("ID", "NAME", M_SYN) and nTypes {2, 1}.
            if (!sCurEntity.equalsIgnoreCase(entity))
            {
               // get it's fields
               if (!rsTAT.execute(
                  "Select TBCTYP, TBCCOL, TBCKEY, TBCORD, TBCMSK " + 
                  "From MFTBC, MFTAB " + 
                  "Where TABTAB = '" +
                  entity.replace("'", "''") +
                  "' And TBCIDO = TABIDO " + 
                  "And TBCTPD=1 " + 
                  "Order By TBCORD Asc"))
               {
                  CUtil.showDialogOnUiThread(
                     "", 
                     "Error reading the fields from the table " +
                     entity,
                     this.dialog,
                     this.dialog.activity);
                  writeErrorFile(
                     "Error reading the fields from the table " +
                     entity + 
                     "\r\n");
                  fic.close();
                  reportStatus(
                     "Error reading the fields from the table " +
                     entity);
                  rsT.rollback("_ZK_LeFichSinc2_KZ_");
                  rsT.close();
                  rsTAT.close();
                  return false;
               }
               
               // The row count fixes nValues, the number of fields each A line must carry for this
               // table.
               nValues = rsTAT.getRowCount();   
               nTypes = new int[nValues];
               sMasks = new String[nValues];

               String sRes = "(";
               int pos = 0;
               
               rsTAT.moveFirst();
               while (!rsTAT.isEof())
               {
                  sRes += "\"" + rsTAT.readString(1) + "\", "; // TBCCOL
                  
                  nTypes[pos] = CUtil.StringToInt(
                     rsTAT.readString(0));       // TBCTYP
                  
                  sMasks[pos] = rsTAT.readString(4);
                  pos++;
                  
                  rsTAT.moveNext();
               }

               sColumns = sRes + "M_SYN)";
               
               // database table name changed
               sCurEntity = entity;
            } // else the same entity

            String sValues = "(";
            
            // Each value runs until fieldSeparator or lineEnd. A lineEnd before the last field
            // aborts the whole import; on the last field either terminator ends it.
            for (int fieldNb = 0; fieldNb < nValues; fieldNb++)
            {
               s = "";
               
               // read the value until a separator or the end of line
               while (true)
               {
                  if (!fic.read(cValueHolder))
                  {
                     CUtil.showDialogOnUiThread(
                        "", 
                        "Error reading file. Unable to read the values of the fields!",
                        this.dialog,
                        this.dialog.activity);
                     writeErrorFile(
                        "Error reading file. Unable to read the values of the fields!");
                     fic.close();
                     reportStatus(
                        "Error reading file. Unable to read the values of the fields!");
                     rsT.rollback("_ZK_LeFichSinc2_KZ_");
                     rsT.close();
                     rsTAT.close();
                     return false;
                  }
                  
                  char cValue = cValueHolder.value;
                  
                  if (cValue == this.lineEnd)
                  {
                     // the line ended before all the fields were read
                     if (fieldNb + 1 < nValues)
                     {
                        CUtil.showDialogOnUiThread(
                           "", 
                           "Error reading file. Unable to read the values of the fields!",
                           this.dialog,
                           this.dialog.activity);
                        writeErrorFile(
                           "Error reading file. Unable to read the values of the fields!");
                        fic.close();
                        reportStatus(
                           "Error reading file. Unable to read the values of the fields!");
                        rsT.rollback("_ZK_LeFichSinc2_KZ_");
                        rsT.close();
                        rsTAT.close();
                        return false;
                     }
                     
                     break;
                  }
                  
                  if (cValue == this.fieldSeparator)
                  {
                     break;
                  }
                  
                  s += String.valueOf(cValueHolder.value);
               }

               s = CUtil.utf8Text(
                  CUtil.stringToBytes(s));
               
               // Types other than 1, 4, 5 and 6 are written unquoted. An empty value becomes 0,
               // and a leading dot gets a zero, so ".5" becomes 0.5.
               int curType = nTypes[fieldNb];
               
               if ((curType != 1) &&
                  (curType != 4) && 
                  (curType != 5) &&
                  (curType != 6))
               {
                  if (s.equals(""))
                     s = "0";
                  else if (s.startsWith("."))
                     s = "0" + s;
                  
                  sValues += s + ", ";
               }
               else
               {
                  // Text values are quoted with single quotes doubled, so it's becomes 'it''s'.
                  // Types 4, 5 and 6 are first reformatted using the column mask from TBCMSK.
                  s = s.replace("'", "''");
                  
                  if (curType == 4)
                  {
                     s = CUtil.formatDateWithPattern(
                        s, 
                        sMasks[fieldNb]);
                  }
                  else if (curType == 5)
                  {
                     s = CUtil.formatTimePattern(
                        s, 
                        sMasks[fieldNb]);
                  }
                  else if (curType == 6)
                  {
                     s = CUtil.formatFullDateTime(
                        s, 
                        sMasks[fieldNb]);
                  }
                  
                  sValues += "'" + s + "', ";
               }
            }

            // Example: values 7 and abc for types 2 and 1 give (7, 'abc', 'Y'), where 'Y' fills
            // the M_SYN at the end of sColumns.
            String sRecord = sValues + "'Y')";
            
            if (!insertOrReplace(
               entity, 
               sRecord, 
               sColumns, 
               rsT))
            {
               // A failed insert is logged and flagged, but the import goes on with the next line.
               writeErrorFile(
                  "Error inserting record in " + 
                  entity + 
                  ":" + sRecord + 
                  "\r\n");
               reportStatus("Error inserting record in " + entity);
               hasError = true;
            }
         }
         else if ((cOp == 'K') || (cOp == 'k')) // delete all records of the table
         {
            // A K line must end right after the table name. Otherwise only a message is shown and
            // no rows are deleted. The result of deleteRecords is not checked.
            if (cValueHolder.value != this.lineEnd)
            {
               reportStatus("Error ...");
               CUtil.showDialogOnUiThread(
                  "", 
                  "Unable to find the character of the end of the line.",
                  this.dialog,
                  this.dialog.activity);
            }
            else
            {
               deleteRecords(entity, rsT);
            }
         }
      }
    
      // closing open files
      fic.close();
 
      // Reached through the break at end of file; the commit below keeps every record that was
      // read.
      reportStatus("File successfully integrated ");
      
      // finish the transaction
      if (!rsT.commit("_ZK_LeFichSinc2_KZ_"))
      {
         CUtil.showDialogOnUiThread(
            "", 
            "Error in commit transaction!\r\n" + 
            rsT.error,
            this.dialog,
            this.dialog.activity);
         rsT.close();
         rsTAT.close();
         return false;
      }
      
      rsT.close();
      rsTAT.close();
      return true;
   }   
}
