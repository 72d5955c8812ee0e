/*
 * Shows query results as a grid of rows, where each row is a PageControlSet of controls, inside a
 * leanback HorizontalGridView or VerticalGridView chosen for the current layout mode. runQuery
 * empties the grid, gets SQL from buildQuery's MFPTD pieces or from sourceSql, executes it,
 * installs an adapter with createAdapter, and fills rows with fillRows on a new thread or on the
 * caller's thread. rowCount counts the rows built into the rows array, and adapterRowCount counts
 * the rows reported to the adapter; adapterRowCount changes only inside UI-thread actions. The
 * loading, cancelRequested and busy flags coordinate the fill thread with callers that wait for it
 * or remove rows. loadColumns supplies the column-to-control maps and the shared page queries that
 * fillRows and createRow use.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Several inherited setters drive the grid geometry for the current layout mode: setColumnCount
 * sets x, setRowCount sets y, setSelectedIndex sets the width and setPosition sets the height.
 * getWidth, getHeight, getPosition and getMaxValue read the same values back.
 */
public class GridTableControl extends FormControl
{
   /**
    * All four option flags start true, but setText2 clears every one of them before it enables the
    * options it finds.
    */
   boolean flagX1=true; // set by the X1 option
   boolean notifyOnSelect=true; // true, if set in text2 via the X6 option
   boolean flagX18=true; // set by the X18 option
   boolean flagX20=true; // if true, run the X20 action for each row that is added
   /**
    * Indexed by form.axisIndex. reset compares both entries to decide whether the grid view must
    * be rebuilt when the mode changes.
    */
   int []viewTypes  =new int[2]; // per layout mode: 2 = horizontal grid, otherwise vertical grid
   IntPair []cellSizes=new IntPair[2]; // first = column width of a vertical grid, second = row height of a horizontal grid
   int []columnCounts=new int[2]; // columns of a vertical grid, or rows of a horizontal grid, per layout mode
   /**
    * The layout mode (form.axisIndex) that the grid view was last built or reset for. reset
    * compares it with the current mode to detect a switch.
    */
   int lastMode;
   int backColor2; // background color, restored on the row that is deselected when displayMode = 3
   /**
    * createView overwrites this with ten times the column count of the current mode. For example,
    * 3 columns give 30 cached item views.
    */
   int cacheSize=10;
   /**
    * growRows raises it to capacity*2+100, so 125 becomes 350. createAdapter sets it to the result
    * row count plus 25.
    */
   int capacity; // Will be >= rowCount, to ensure we don't reallocate too often.
   /**
    * When dbVersion equals "2.4", runQuery builds the where and order parts with
    * SqlBuilder.buildClause instead of evaluateString.
    */
   String dbVersion ="",whereClause="",orderClause="";
   int queryMode=0; // 0 and 1 = no query is run here, 2 = built from the MFPTD tables, 3 = sourceSql with mapped columns
   /**
    * buildQuery passes these to loadConfig whenever queryMode is not 2.
    */
   String tableAlias="", tableName2 ="";
   /**
    * Evaluated by SqlBuilder.evaluateString as the whole statement when queryMode is not 0, 1 or
    * 2.
    */
   String sourceSql="";
   AtomicInteger rowCount=new AtomicInteger(0);  // the number of rows created
   /**
    * Every change to this counter happens inside an action posted to the UI thread. It can
    * therefore lag behind rowCount while notifications are still queued.
    */
   AtomicInteger adapterRowCount=new AtomicInteger(0); // the number of rows notified to the adapter
   int selectedIndex =-1; // the selected row, 0 based
   /**
    * Slots from rowCount up to capacity hold null after createAdapter, or empty PageControlSets
    * after growRows.
    */
   PageControlSet []rows=null; // The list of containers, one per row that can be accessed by position.
   int columnsCount=0;
   /**
    * Filled by loadColumns with one entry per grid column, in PTDORD order.
    */
   int controlIds[]=null;
   /**
    * A scale above zero makes a cell use setScaledText with that scale. Any other value makes it
    * use setControlCaption.
    */
   int columnScales[]=null;
   int columnOrder[]=null; // result column of each control, used when queryMode = 3
   /**
    * loading is true only while the fill thread started by runQuery runs. cancelRequested makes
    * that thread stop at its next row check.
    */
   volatile boolean loading=false, cancelRequested=false;
   /**
    * Serializes runQuery: a second caller sleeps in 100 ms steps until the first call clears it.
    */
   volatile boolean busy=false;
   /**
    * Connection created by buildQuery. runQuery executes the statement on it, and fillRows reads
    * the records and disconnects when it ends.
    */
   DatabaseConnection query =null;
   boolean queryReady =false; // True, once the query has been created, and no applicable properties were changed.
   /**
    * Holds the value of CDadosCarregados.placeholderText at the last build. A different value
    * there makes buildQuery rebuild.
    */
   String cachedProject ="";
   /**
    * The full statement of the last runQuery, without the LIMIT/OFFSET suffix that limitSql adds.
    */
   String currentSql="";
   /**
    * joinCondition, fromClause and selectColumns are built by buildQuery for queryMode 2. runQuery
    * joins them into Select ... From ... Where ....
    */
   String joinCondition="";
   String fromClause="";
   String selectColumns ="";
   String limitSql="";
   /**
    * Page length for useLocal queries. fillRows advances offset by a fixed 200 per page.
    */
   String pageSize = CUtil.intToText(200);
   int offset=0;
   public RecyclerView gridView=null;
   public int displayMode=1; // 1 = simple, 2 = use overlay and a border for the selected row, 3 = change background color of selected row
   /**
    * Used for the overlay border in displayMode 2 and for the selected row's background in
    * displayMode 3.
    */
   public int focusColor = CUtil.parseColorText("041164204");
   BorderedLayout overlay=null; // Used with displayMode=2
   /**
    * loadColumns creates masterResult and detailResult through PageControlSet.readPageQueries.
    * Each new row's loadControls receives both.
    */
   DbQuery masterResult = null;
   DbQuery detailResult = null;

   /**
    * Creates one ViewBounds and one cell size pair per layout mode, so views and cellSizes can be
    * indexed by form.axisIndex straight away.
    */
   public GridTableControl()
   {
       level=13;
       index=0;
       views=new ViewBounds[2];
       views[0]=new ViewBounds();
       views[1]=new ViewBounds();
       cellSizes[0]=new IntPair();
       cellSizes[1]=new IntPair();
       name="";
   }

   @Override
   public void setCaption(String p0)
   {
       // The caption is kept in defaultText, which getText2 returns. The grid does not display it.
       defaultText =p0;
   }

   @Override
   public void setSelectedIndex(int p0)
   {
       // In layout mode 1 with zoomLevel 2, the value is scaled by the form before it is stored,
       // so views hold the zoomed figure.
       if (form.axisIndex==1 && CDadosCarregados.zoomLevel ==2) p0 = form.scaleWidth(p0);
       // Stores the grid width for the current mode. getPosition returns it.
       views[form.axisIndex].setWidth(p0);
       // Before createView runs, the value is only stored; createView applies it later. Across
       // this class, convertUnits takes 1 for widths and x positions and 2 for heights and y
       // positions.
       if (gridView !=null)
       {
           AbsoluteLayout.LayoutParams g=(AbsoluteLayout.LayoutParams)gridView.getLayoutParams();
           g.width=form.convertUnits(p0,1);
           gridView.setLayoutParams(g);
       }
   }

   @Override
   public void setColumnCount(int p0)
   {
       if (form.axisIndex==1 && CDadosCarregados.zoomLevel ==2) p0 = form.scaleWidth(p0);
       // Stores the x position for the current mode. getWidth returns it.
       views[form.axisIndex].setX(p0);
       if (gridView !=null)
       {
           AbsoluteLayout.LayoutParams g=(AbsoluteLayout.LayoutParams)gridView.getLayoutParams();
           g.x=form.convertUnits(p0,1);
           gridView.setLayoutParams(g);
       }
   }
   
   @Override
   public void setRowCount(int p0)
   {
       if (form.axisIndex==1 && CDadosCarregados.zoomLevel ==2) p0 = form.scaleHeight(p0);
       // Stores the y position for the current mode. getHeight returns it.
       views[form.axisIndex].setY(p0);
       if (gridView !=null)
       {
           AbsoluteLayout.LayoutParams g=(AbsoluteLayout.LayoutParams)gridView.getLayoutParams();
           g.y=form.convertUnits(p0,2);
           gridView.setLayoutParams(g);
       }
   }
   
   @Override
   public void applyEnabled(boolean p0)
   {
       // INVISIBLE rather than GONE keeps the grid's space in the absolute layout.
       if (gridView !=null) gridView.setVisibility(p0 ? View.VISIBLE : View.INVISIBLE);
   }

   public void releaseRows()
   {
       // Calls releaseControls on each created row up to countRows and skips null slots. The rows
       // array itself is left for the caller to clear.
       if (rows ==null) return;
       int size= countRows();
       int i;
       for (i=0;i<size;i++) if (rows[i] !=null) rows[i].releaseControls();
   }

   /**
    * For queryMode 2, prepares the connection, the select list, the table list and the join
    * condition from this control type's MFPTD rows; other modes only get the connection. Returns
    * an empty string on success or when nothing needs rebuilding, and an error message otherwise.
    * Every error path sets query back to null.
    */
   String buildQuery()
   {
       String r;
       // A change in CDadosCarregados.placeholderText since the last build invalidates the cached
       // query.
       if (queryReady && !cachedProject.equals(CDadosCarregados.placeholderText)) queryReady=false;
       if (queryReady) return ""; // The query has been created, and no relevant properties have changed
       if (queryMode ==1) return ""; // custom query
       // Any earlier connection is closed before a new one replaces it.
       if (query !=null) query.disconnect();
       query =new DatabaseConnection();
       DbQuery rs=new DbQuery(CDadosCarregados.mainDatabase);
       String s;
       int ordem;
       boolean loaded;
       joinCondition="";
       fromClause="";
       selectColumns="";
       if (queryMode ==2) // Read the table of the columns
       {
           // The first table found among this type's columns (PTDPAR=0) picks the configuration
           // that loadConfig loads.
           if(!rs.execute("Select PTDIDP From " +form.currentText +"MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR=0" ))
           {
               r="Error reading the columns from the Looper!\r\n"+ rs.error;
               rs.close();
               query=null;
               return r;
           }
           rs.moveFirst();
           // No matching column rows means there is no table to configure, and that case is
           // reported as an error.
           if (rs.isEof())
           {
               rs.close();
               query =null;
               return "Error reading the columns from the Looper!\r\nNo table to use was found!";
           }
           // For queryMode 2 the configuration comes from the subproject prefix and the table read
           // above. For other modes it comes from tableName2 and tableAlias.
           loaded=query.loadConfig(form.currentText,"",rs.readString(0),false);
       }
       else loaded=query.loadConfig(tableName2,tableAlias,"",false);
       if (!loaded)
       {
           r= query.errorMessage;
           rs.close();
           query=null;
           return r;
       }
       if (queryMode ==2)
       {
           // Columns are read in PTDORD order, the same filter and order that loadColumns uses.
           // Result column i therefore belongs to controlIds[i].
           if(!rs.execute("Select PTDIDP, PTDSCI From " +form.currentText +"MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR = 0 Order By PTDORD Asc" ))
           {
               r="Error reading the columns from the Looper!\r\n"+ rs.error;
               rs.close();
               query.disconnect();
               query=null;
               return r;
           }
           rs.moveFirst();
           s="";
           ordem=0;
           while (!rs.isEof())
           {
               if (ordem!=0) s+=", ";
               // An empty field name yields the literal '' so that later columns keep their
               // positions.
               if (rs.readString(1).equals("")) s+="''"; // A calculated column
               else
               {
                   // With autoQuery set, names are double quoted as prefix"T"."F"; otherwise they
                   // are written as prefixT.F.
                   if (query.autoQuery) s += query.schemaPrefix + "\"" + rs.readString(0) + "\".\"" + rs.readString(1) + "\"";
                   else s += query.schemaPrefix + rs.readString(0) + "." + rs.readString(1);
               }
               rs.moveNext();
               ordem++;
           }
           selectColumns =s;
           // Read the tables used by the columns
           if(!rs.execute("Select PTDIDP From " +form.currentText +"MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDIDP<>'' Group By PTDIDP" ))
           {
               r="Error reading the columns from the Looper!\r\n"+ rs.error;
               rs.close();
               query.disconnect();
               query=null;
               return r;
           }
           rs.moveFirst();
           s="";
           ordem=0;
           while (!rs.isEof())
           {
               if (ordem!=0) s+=", ";
               // Table names follow the same quoting rule as columns. When noLoginOnly is set,
               // each name is followed by (nolock).
               if (query.autoQuery)
               {
                   if (query.noLoginOnly) s+=query.schemaPrefix+"\""+rs.readString(0)+"\"(nolock)";
                   else s+=query.schemaPrefix+"\""+rs.readString(0)+"\"";
               }
               else
               {
                   if (query.noLoginOnly) s+=query.schemaPrefix+rs.readString(0)+"(nolock)";
                   else s+=query.schemaPrefix+rs.readString(0);
               }
               rs.moveNext();
               ordem++;
           }
           fromClause=s;
           // Read the join fields
           if(!rs.execute("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " +form.currentText +"MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR > 0 Order By PTDPAR, PTDORD" ))
           {
               r="Error reading the columns from the Looper!\r\n"+ rs.error;
               rs.close();
               query.disconnect();
               query=null;
               return r;
           }
           rs.moveFirst();
           s="";
           ordem=0;
           String s2="";
           int ordem2=0;
           while (!rs.isEof())
           {
               // Rows come sorted by PTDPAR and then PTDORD. A row whose PTDPAR equals the
               // previous row's is equated to the previous field, and s2 then becomes the current
               // field. Example: rows A.X(1), B.Y(1), C.Z(2), D.W(2) give "B.Y = A.X And D.W =
               // C.Z". A group of three chains, with the third field equated to the second.
               if (ordem2 == CUtil.StringToInt(rs.readString(2)))
               {
                   if (ordem != 0) s += " And ";
                   if (query.autoQuery)
                       s += query.schemaPrefix + "\"" + rs.readString(0) + "\".\"" + rs.readString(1) + "\" = " + s2;
                   else s += query.schemaPrefix + rs.readString(0) + "." + rs.readString(1) + " = " + s2;
                   ordem++;
               }
               ordem2 =CUtil.StringToInt(rs.readString(2));
               if (query.autoQuery) s2 = query.schemaPrefix + "\"" + rs.readString(0) + "\".\"" + rs.readString(1) + "\"";
               else s2 = query.schemaPrefix + rs.readString(0) + "." + rs.readString(1);
               rs.moveNext();
           }
           joinCondition=s;
       }
       // The result is cached. Later calls return at once until placeholderText changes or
       // queryReady is cleared.
       queryReady=true;
       cachedProject =CDadosCarregados.placeholderText;
       rs.close();
       return "";
   }

   public boolean loadColumns()
   {
        // Loads the page queries that all rows share, then maps each grid column to a control id,
        // a scale and a result column index. Returns false after showing an error dialog when
        // either step fails.
        masterResult = new DbQuery(CDadosCarregados.mainDatabase);
        detailResult = new DbQuery(CDadosCarregados.mainDatabase);
        String errorText = PageControlSet.readPageQueries(form, type, masterResult, detailResult);
        // On error, both DbQuery objects are closed and set to null before the dialog is shown.
        if (errorText.length() != 0) {
            masterResult.close();
            masterResult = null;
            detailResult.close();
            detailResult = null;
            CUtil.showDialogOnUiThread("Error", errorText, form, form.uiHandler);
            return false;
        }
        // Uses the same filter and PTDORD order as the select list in buildQuery, so column i here
        // matches result column i in queryMode 2.
        String sql="Select PTDTCT, PTDTPR, PTDIND From " +form.currentText +"MFPTD Where PTDIDC = " + CUtil.LongToString(type) + " And PTDPAR = 0 Order By PTDORD Asc" ;
        int i=0;
        DbQuery rs=new DbQuery(CDadosCarregados.mainDatabase);
        if (!rs.execute(sql))
        {
            CUtil.showDialogOnUiThread("Error","Error reading the columns from the Looper!", form, form.uiHandler);
            rs.close();
            return false;
        }
        columnsCount=rs.getRowCount();
        // With no rows, the arrays keep their previous values. columnsCount is then 0, so no cells
        // are ever filled.
        if (columnsCount >0)
        {
            controlIds=new int[columnsCount];
            columnScales=new int[columnsCount];
            columnOrder=new int[columnsCount];
        }
        rs.moveFirst();
        while (!rs.isEof())
        {
            // The control id is parsed from what CUtil.extractBetween returns for the first field
            // with the markers CTRL( and ).
            controlIds[i]= CUtil.StringToInt(CUtil.extractBetween("CTRL(",rs.readString(0),")"));
            columnScales[i]= CUtil.StringToInt(rs.readString(1));
            // In queryMode 3, PTDIND is 1-based and becomes a 0-based result column, so 3 reads
            // column 2. In other modes, column i reads result column i.
            if (queryMode ==3) columnOrder[i]=CUtil.StringToInt(rs.readString(2))-1;
            else columnOrder[i]=i;
            i++;
            rs.moveNext();
        }
        return true;
   }

    PageControlSet getRow(int index)
    {
        if (rows ==null) return null;
        // Waits until the row ten past index exists or loading stops, so a fill in progress can
        // supply the row before the range check.
        waitUntilLoaded(index);
        if (index <0 || index >= rowCount.get()) return null;
        return rows[index];
    }

   PageControlSet getCurrentRow()
   {
       int index= getSelectedIndex();
       if (index < 0) return null;
       // rowCount is checked first without waiting. Only when the index looks out of range does
       // the method wait for the fill to finish and check again.
       if (index >= rowCount.get() && index >= awaitRowCount()) return null;
       if (rows ==null) return null;
       return rows[index];
   }

   int getSelectedIndex()
   {
       return selectedIndex;
   }

   String growRows(boolean flagLoading)
   {
       try
       {
           // The new array has capacity*2+100 slots, so 350 when capacity is 125. Created rows are
           // copied, and every other slot gets a new PageControlSet linked to this control.
           int rc=capacity*2+100;
           PageControlSet []newrows=new PageControlSet[rc];
           int i=0;
           // With flagLoading, rowCount is read at once. This is required on the fill thread,
           // where awaitRowCount would wait on the thread's own loading flag.
           int top=(flagLoading) ? rowCount.get() : awaitRowCount();
           for (i=0;i<top;i++) newrows[i]=rows[i];
           for (i=top;i<rc;i++)
           {
               newrows[i] = new PageControlSet();
               newrows[i].parentContainer = this;
           }
           rows =newrows;
           capacity=rc;
       } catch (Exception ce) {
           // Any Exception or Error, such as running out of memory, is returned as text instead of
           // being thrown.
           return (ce.toString());
       } catch (Error ce) {
           return (ce.toString());
       }
       return "";
   }

   void runRowAction(final int index)
   {
       // Makes index the selection only for the duration of the X20 page actions, so they see that
       // row, and then restores the previous selection.
       if (!flagX20) return;
       int oldIndex= selectedIndex;
       selectedIndex =index;
       new ScriptCommands(form.uiHandler,form).runPageActions(form.formId,type,"X20",false,null);
       selectedIndex =oldIndex;
   }
   
   void removeRow(final int index)
   {
       int c,ni;
       // An index of -1 clears every row, stopping a fill thread first. Other valid indexes remove
       // one row and shift the later rows up. Indexes below -1, or at or past the row count, are
       // ignored.
       if (index==-1) // Remove all the rows
       {
           if (loading) cancelRequested = true; // Signal to interrupt the loading thread.
           while (loading) CUtil.sleepMillis(100); // Make sure it has stopped looping and release it's references to the rows.
           // Controls are reset only while the form is active, but they are released in every
           // case.
           if(form.active) refreshRows();
           releaseRows();
           rowCount.set(0);
           CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
               @Override
               public void run() {
                   // The counter is reset on the UI thread together with detaching the adapter, so
                   // the two stay in step.
                   adapterRowCount.set(0);
                   gridView.setAdapter(null);
               }
           });
           selectedIndex =-1;
           rows =null;
           capacity=0;
           return;
       }
       if (index<0) return;
       // Waits for any running fill so that the row count and the array are stable.
       c= awaitRowCount(); // The number of available rows
       if (index>=c) return; // Out of range
       // The selection follows its row. Removing the selected row clears it, and removing a row
       // above it moves it up, so selection 5 with row 2 removed becomes 4.
       if (selectedIndex ==index) selectedIndex =-1;
       else if (selectedIndex >index) selectedIndex = selectedIndex -1;
       // Destroy everything in the row
       if(form.active) rows[index].resetControls();
       rows[index].releaseControls();
       // Shift up the rows that are after it
       for (ni=index;ni<(c-1);ni++) rows[ni]=rows[ni+1];
       // rows[c-1] keeps a second reference to the shifted last row. Lowering rowCount puts that
       // slot outside the live range.
       rowCount.decrementAndGet();
       CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
       {
           @Override
           public void run()
           {
               // The counter drops on the UI thread just before the adapter is told about the
               // removal at the same index.
               adapterRowCount.decrementAndGet();
               GridPageAdapter adapter = (GridPageAdapter) gridView.getAdapter();
               if (adapter != null) adapter.notifyItemRemoved(index);
           }
       });
   }

   int awaitRowCount()
   {
       while (loading) CUtil.sleepMillis(250);
       return rowCount.get();
   }

   public int countRows() // Does not wait for loading, but count may change during calling if loading
   {
       return rowCount.get();
   }

   String insertRow(int index, final IntHolder rowNumber)
   {
       // Creates a row at index, or at the end when index is negative or past the count, and
       // reports the final position in rowNumber. Always returns an empty string.
       int count= awaitRowCount(); // Just in case its loading.
       // Insert the row
       if (index<0 || index>=count) index=count; // Insert at end
       // A selection at or after the insertion point moves down, so selection 4 with an insert at
       // 2 becomes 5. A selection of -1 is left alone.
       if (selectedIndex >=index) selectedIndex = selectedIndex +1;
       // CDadosCarregados.flagV is passed as checkBgColor. No X20 action runs for rows added this
       // way.
       createRow(index, CDadosCarregados.flagV, false);
       CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
       {
           @Override
           public void run()
           {
               // If no adapter exists yet, one is created here so the grid can show the new row.
               adapterRowCount.incrementAndGet();
               GridPageAdapter adapter = (GridPageAdapter)gridView.getAdapter();
               if (adapter == null) {
                   adapter = new GridPageAdapter(GridTableControl.this);
                   gridView.setAdapter(adapter);
               }
           }
       });
       rowNumber.value =index;
       return "";
   }

   boolean setCellValue(int rowIndex, int colIndex, String value) // column and row are 0-based here
   {
       // Returns false for any out-of-range index. Before rejecting a row index, it waits for a
       // running fill to end.
       if (rowIndex < 0) return false;
       if (rowIndex >= rowCount.get() && rowIndex >= awaitRowCount()) return false; // Out of range
       if (colIndex < 0) return false;
       if (colIndex >= columnsCount) return false;
       // Uses the same scale rule as fillRows: a positive columnScales entry uses setScaledText,
       // and any other value uses setControlCaption.
       if (columnScales[colIndex] > 0) rows[rowIndex].setScaledText(controlIds[colIndex], columnScales[colIndex], value);
       else rows[rowIndex].setControlCaption(controlIds[colIndex], value);
       return true;
   }

   PageControlSet createRow(int index, boolean checkBgColor, boolean runX20)
   {
       String errorText;
       // When the array is full it is grown first. If growing fails, an error dialog is shown and
       // null is returned.
       if (rowCount.get() >= capacity)
       {
           errorText=growRows(true);
           if (!errorText.equals(""))
           {
               CUtil.showDialogOnUiThread("Error","Error filling a Looper!\r\n"+errorText, form, form.uiHandler);
               return null;
           }
       }
       if (index <rowCount.get())
       {
           // Shifting from the top down copies each row before it is overwritten. With 3 rows and
           // index 1, rows[3]=rows[2] and then rows[2]=rows[1].
           for (int i= rowCount.get();i>index;i--) rows[i]=rows[i-1]; // Shift the containers after the index
       }
       // A fresh set always replaces the slot, so an empty PageControlSet left there by growRows
       // is discarded.
       rows[index] = new PageControlSet();
       rows[index].parentContainer = this;
       rows[index].loadControls(form, type, false, masterResult, detailResult);
       rowCount.incrementAndGet();
       if (runX20 || checkBgColor)
       {
           // Only row 0 is tested. If it has no type 6, 8, 4 or 9 controls, bold is cleared and
           // stays off for the later rows created here.
           if (bold && index == 0)
           {
               if ((rows[0].type6Count + rows[0].type8Count + rows[0].type4Count + rows[0].type9Count) == 0)
                   bold = false; // The first row has no controls of these types
           }
           // When bold is off and flagV is set, the form applies its control settings to the new
           // row.
           if (!bold && CDadosCarregados.flagV)
           {
               form.applyControl(null, 0, 0, rows[index]);
           }
       }
       return rows[index];
   }

   public void selectRow(final int index, final boolean canScroll)
   {
       // Moves the selection to index, or clears it when index is at or past rowCount, and updates
       // the scroll position and the highlight. In displayMode 2, one transparent BorderedLayout
       // is reused as the border and is detached from its old row first, because a view can have
       // only one parent.
       if (displayMode == 2) {
           if (overlay == null) {
               overlay = new BorderedLayout(form, null, form);
               overlay.drawBorder = true;
               overlay.setClickable(false);
               overlay.setBackgroundColor(0); // Transparent
               overlay.setBorderColor(focusColor);
           } else {
               BorderedLayout prevContainer = (BorderedLayout) overlay.getParent();
               if (prevContainer != null) prevContainer.removeView(overlay);
           }
       }
       // Must run before selectedIndex changes, while it still points at the row losing the
       // selection.
       if (selectedIndex >=0 && displayMode==3 && rows[selectedIndex].layout!=null) rows[selectedIndex].layout.setBackgroundColor(backColor2); // Restore the color of the currently selected row
       // Kept so that the X6 job runs only when the selection really changes.
       int oldIndex= selectedIndex;
       // Set the new value
       if (index>=rowCount.get()) selectedIndex =-1;
       else selectedIndex =index;
       if (selectedIndex >=0)
       {
           // Exceptions from the grid calls are ignored, so the highlight and the X6 steps still
           // run.
           try
           {
           if (viewTypes[form.axisIndex]==2)
           {
               HorizontalGridView g=(HorizontalGridView)gridView;
               if (g!=null)
               {
                   // With more than one row, the grid may first scroll to the row. With a single
                   // row, only the selected position is set.
                   if (rowCount.get()>1)
                   {
                       if (canScroll) g.scrollToPosition(selectedIndex);
                       g.setSelectedPosition(selectedIndex);
                   }
                   else g.setSelectedPosition(selectedIndex);
               }
           }
           else
           {
               VerticalGridView g=(VerticalGridView)gridView;
               if (g!=null)
               {
                   if (rowCount.get()>1)
                   {
                       if (canScroll) g.scrollToPosition(selectedIndex);
                       g.setSelectedPosition(selectedIndex);
                   }
                   else g.setSelectedPosition(selectedIndex);
               }
           }
           } catch (Exception e) {}
           // Rows whose layout has not been created yet get no highlight.
           if (rows [selectedIndex ].layout!=null)
           {
               if (displayMode==2) {
                   BorderedLayout cellContainer = (BorderedLayout) rows[selectedIndex].layout;
                   overlay.measuredWidthOverride = cellContainer.measuredWidthOverride;
                   overlay.measuredHeightOverride = cellContainer.measuredHeightOverride;
                   // The overlay copies the cell's measured size overrides and is added as the
                   // last child, so it draws above the cell's contents.
                   cellContainer.addView(overlay, cellContainer.getChildCount(), new AbsoluteLayout.LayoutParams(cellContainer.measuredWidthOverride, cellContainer.measuredHeightOverride, 0, 0));
               } else if (displayMode==3)
                   ((BorderedLayout) rows[selectedIndex].layout).setBackgroundColor(focusColor);
           }
       }
       if (selectedIndex!=oldIndex && notifyOnSelect) {
           // A new Handler on the calling thread's looper is passed here, not form.uiHandler.
           new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X6");
       }
   }

   public void selectRowOf(PageControlSet r, boolean canScroll)
   {
       int ni;
       for (ni=0;ni<rowCount.get();ni++)
       {
           if (rows [ni]==r)
           {
               selectRow(ni,canScroll);
               return;
           }
       }
   }

   @Override
   public void setText2(String p0)
   {
       String item;
       // All four flags are cleared first, so an empty string leaves them all false. Each X1, X6,
       // X18 or X20 token, in any letter case, turns one flag back on; unknown tokens are ignored.
       flagX1=false;
       notifyOnSelect=false;
       flagX18=false;
       flagX20=false;
       if (p0.equals("")) return;
       // Tokens are split on CDadosCarregados.tokenSeparator.
       CMyToken myRemarks=new CMyToken(p0, CDadosCarregados.tokenSeparator);
       while (myRemarks.HasTokens())
       {
           item= myRemarks.GetNextToken();
           if (item.equalsIgnoreCase("X1")) flagX1=true;
           else if (item.equalsIgnoreCase("X6")) notifyOnSelect=true;
           else if (item.equalsIgnoreCase("X18")) flagX18=true;
           else if (item.equalsIgnoreCase("X20")) flagX20=true;
       }
   }

   /**
    * Returns an empty string on success or an error message, and busy is cleared on every return
    * path. queryMode 0 or 1 returns at once and leaves the rows untouched.
    */
   String runQuery(int method) // method 1 = fill in a background thread, 2 = fill in this thread, 3 = fill in this thread and notify the adapter at the end. With flagX20, 1 becomes 2.
   {
       String s;
       // Per-row X20 actions change selectedIndex and run scripts, so a background fill is not
       // used with them.
       if (flagX20 && method==1)
       {
           method=2;
       }
       while (busy) CUtil.sleepMillis(100);
       busy=true;
       if (queryMode==1 || queryMode==0) {
           busy=false;
           return "";
       }
       // From here the grid is emptied the same way as in removeRow(-1). cancelRequested is
       // cleared again once the old fill thread has stopped.
       currentSql="";
       if (loading) cancelRequested = true; // Signal to interrupt the loading thread.
       while (loading) CUtil.sleepMillis(100); // Make sure it has stopped looping and release it's references to the rows.
       if (form.active) refreshRows();
       releaseRows();
       cancelRequested = false;
       rowCount.set(0);
       CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
       {
           @Override
           public void run()
           {
               adapterRowCount.set(0);
               gridView.setAdapter(null);
           }
       });
       selectedIndex =-1;
       rows =null;
       capacity=0;
       // tempVars is passed to every SqlBuilder call below, together with the project's table
       // variables from getTableVariables.
       TempVars tempVars=new TempVars();
       tempVars.errorState=new CodeEntry();
       tempVars.errorState.code = 0;
       tempVars.errorState.index = 0;
       tempVars.errorState.name = "";
       tempVars.errorState.value = "";
       tempVars.recordCount=new IntHolder(0);
       tempVars.popup=new IntHolder(0);
       String sql;
       SqlBuilder sc=new SqlBuilder(form);
       tempVars.subProjectPrefix=form.currentText;
       StringArrayHolder ar1 = new StringArrayHolder(null);
       BoolArrayHolder ar2 = new BoolArrayHolder(null);
       CDadosCarregados.getTableVariables(form.currentText, ar1, ar2);
       tempVars.variaveisProject = ar1.values;
       tempVars.variaveisStringProject = ar2.values;
       StringHolder sqlWhere=new StringHolder("");
       // buildQuery errors are returned as they are. An empty result means query is ready to
       // execute.
       s=buildQuery();
       if (!s.equals("")) {
           busy=false;
           return s;
       }
       if (queryMode==2) // Built from the MFPTD tables
       {
           sql="Select "+selectColumns+" From "+fromClause;
           if (!joinCondition.equals(""))
           {
               // For "2.4", where text that starts with ORDER BY or GROUP BY (with one or two
               // spaces) is appended as it is. Other text is joined with And after the join
               // condition. Example: join A.X = B.Y and where text C.Z > 1 give "... Where A.X =
               // B.Y And C.Z > 1".
               if (dbVersion.equals("2.4"))
               {
                   sql+=" Where "+joinCondition;
                   s = sc.buildClause(orderClause, null, query.autoQuery, false, query.schemaPrefix, tempVars);
                   String x = sc.buildClause(whereClause, null, query.autoQuery, false, query.schemaPrefix, tempVars);
                   if (!x.equals(""))
                   {
                       x = x.trim();
                       if (CUtil.leftText(x, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftText(x, 8).equalsIgnoreCase("GROUP BY") || CUtil.leftText(x, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftText(x, 9).equalsIgnoreCase("GROUP  BY"))
                           sql += " " + x;
                       else sql += " And " + x;
                   }
                   if (!s.equals("")) sql=sql+" Order By "+s.trim();
               }
               else
               {
                   // evaluateString receives the statement so far through sqlWhere, and sql is
                   // read back from it after the call, before the where text is added.
                   sqlWhere.value = sql;
                   s=sc.evaluateString(whereClause, tempVars, 1, 1, sqlWhere, query.autoQuery, query.noLoginOnly, query.schemaPrefix, null, 0, null,0);
                   sql=sqlWhere.value;
                   s=s.trim();
                   sql =sql+" Where "+joinCondition;
                   if (!s.equals("")) sql+=" And "+s;
                   // The order text is evaluated with the fixed values true, false and "" where
                   // the where call passes query.autoQuery, query.noLoginOnly and
                   // query.schemaPrefix.
                   s=sc.evaluateString(orderClause,tempVars,1,1,null,true,false,"",null,0,null,0);
                   s=s.trim();
                   if (!s.equals("")) sql=sql+" Order By "+s;
               }
           }
           else
           {
               if (dbVersion.equals("2.4"))
               {
                   s = sc.buildClause(orderClause, null, query.autoQuery, false, query.schemaPrefix, tempVars);
                   String x = sc.buildClause(whereClause, null, query.autoQuery, false, query.schemaPrefix, tempVars);
                   if (!x.equals(""))
                   {
                       x = x.trim();
                       // Without a join condition, ORDER BY or GROUP BY text is appended directly,
                       // and any other text starts the Where clause.
                       if (CUtil.leftText(x, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftText(x, 8).equalsIgnoreCase("GROUP BY") || CUtil.leftText(x, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftText(x, 9).equalsIgnoreCase("GROUP  BY"))
                           sql += " " + x;
                       else sql = sql + " Where " + x;
                   }
                   if (!s.equals("")) sql=sql+" Order By "+s.trim();
               }
               else
               {
                   sqlWhere.value = sql;
                   s = sc.evaluateString(whereClause, tempVars, 1, 1, sqlWhere, query.autoQuery, query.noLoginOnly, query.schemaPrefix, null, 0, null, 0);
                   sql = sqlWhere.value;
                   s = s.trim();
                   if (!s.equals("")) sql = sql + " Where " + s;
                   s = sc.evaluateString(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
                   s = s.trim();
                   if (!s.equals("")) sql = sql + " Order By " + s;
               }
           }
       } else sql= sc.evaluateString(sourceSql, tempVars, 1, 1, null, true, false, "", null, 0, null,0);
       capacity=0;
       currentSql=sql;
       if (query.useLocal)
       {
           offset=0;
           if (!CUtil.leftText(sql,6).equalsIgnoreCase("pragma")) limitSql=currentSql+" LIMIT "+ pageSize+" OFFSET "+CUtil.intToText(offset);
           else limitSql=currentSql; // can't limit the results of a pragma
       }
       if (!query.reconnect())
       {
           busy=false;
           return ("Error connecting to database!\r\n"+ query.errorMessage);
       }
       if (!query.executeSql(query.useLocal ? limitSql : currentSql)) {
           busy=false;
           s = "Error executing query!\r\n" +query.errorMessage;
           query.disconnect();
           return s;
       }
       // Create the adapter
       createAdapter();
       // A final copy of method so that the thread below can read it.
       final int fillMethod = method;
       if (fillMethod==1) {
           // For method 1, the new thread sets loading for its lifetime. runQuery returns after a
           // 50 ms pause without waiting for the fill, and the thread ignores fillRows' result.
           new Thread(new Runnable() {
               @Override
               public void run() {
                   loading = true;
                   cancelRequested=false;
                   fillRows(fillMethod);
                   loading = false;
               }
           }).start();
           CUtil.sleepMillis(50); // Give time for some rows to load.
       }
       else if(!fillRows(method)) {
           busy=false;
           return "Error adding records to table control!";
       }
       busy=false;
       return "";
   }

   void createAdapter()
   {
       // Sizes rows to the result row count plus 25 with every slot null, and installs a new
       // adapter on the UI thread. It reads query.getRowCount, so it belongs after a successful
       // executeSql.
       int rc=query.getRowCount()+25; // Avoid growRows at the first few additions.
       this.rows =new PageControlSet[rc];
       capacity=rc;
       CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
       {
           @Override
           public void run()
           {
               GridPageAdapter adapter = new GridPageAdapter(GridTableControl.this);
               gridView.setAdapter(adapter);
           }
       });
   }

    public void refreshRows()
    {
        // Reset every created row
        if (rows ==null) return;
        // Resets every created row up to countRows and skips null slots.
        int size= countRows();
        int row;
        for (row=0;row<size;row++) {
            if (rows [row]!=null) rows [row].resetControls();
        }
    }

   @Override
   public boolean createView(AbsoluteLayout layout, int position, Context context, View prevView) {
       // Builds a horizontal or vertical leanback grid for the current mode, or reuses prevView,
       // then reapplies the color, enabled state and id and adds the grid to layout at position
       // with the stored bounds. Always returns true.
       lastMode = form.axisIndex;
       cacheSize = columnCounts[lastMode]*10;
       if (viewTypes[form.axisIndex]==2) // horizontal grid
       {
           if (prevView==null) {
               HorizontalGridView lv = new HorizontalGridView(context);
               // For a horizontal grid the count is the number of rows, and cellSizes.second sets
               // the row height.
               GridLayoutManager g = new GridLayoutManager(context, columnCounts[form.axisIndex], RecyclerView.HORIZONTAL, false) {
                   @Override
                   public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect r, boolean ci, boolean ih) {
                       // Skip the scroll while an EditText inside the cell has the focus.
                       ViewGroup v = (ViewGroup) child;
                       if (v.getFocusedChild() instanceof EditText) return false;
                       return super.requestChildRectangleOnScreen(parent, child, r, ci, ih);
                   }
               };
               lv.setLayoutManager(g);
               lv.setNumRows(columnCounts[form.axisIndex]);
               lv.setRowHeight(form.convertUnits(cellSizes[form.axisIndex].second, 2));
               lv.setHasFixedSize(true);
               lv.setSaveChildrenPolicy(1);
               lv.setItemViewCacheSize(cacheSize);
               lv.setFocusSearchDisabled(true);
               lv.setFocusScrollStrategy(2);
               lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
               gridView = lv;
           }
           else gridView=(HorizontalGridView)prevView;
       }
       else // vertical grid (column count could be 1)
       {
           if (prevView==null) {
               VerticalGridView lv = new VerticalGridView(context);
               // For a vertical grid the count is the number of columns, and cellSizes.first sets
               // the column width.
               GridLayoutManager g = new GridLayoutManager(context, columnCounts[form.axisIndex]);
               lv.setLayoutManager(g);
               lv.setNumColumns(columnCounts[form.axisIndex]);
               lv.setColumnWidth(form.convertUnits(cellSizes[form.axisIndex].first, 1));
               lv.setHasFixedSize(true);
               lv.setSaveChildrenPolicy(1);
               lv.setItemViewCacheSize(cacheSize);
               lv.setFocusSearchDisabled(true);
               lv.setFocusScrollStrategy(2);
               lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
               gridView = lv;
           }
           else gridView=(VerticalGridView)prevView;
       }
       gridView.setFocusable(true);
       gridView.setFocusableInTouchMode(true);
       // setValue paints the background from foreColor now that gridView exists.
       setValue(foreColor);
       setEnabled(enabled);
       // setViewId needs gridView, so it runs only after the view is assigned.
       setViewId(position);
       layout.addView(getView(), position, new AbsoluteLayout.LayoutParams(form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2), form.convertUnits(views[form.axisIndex].getX(), 1), form.convertUnits(views[form.axisIndex].getY(), 2)));
       return true;
   }

   boolean fillRows(int method)
   {
       // Creates one row per record, fills its cells, applies the row style and X20 actions, and
       // batches adapter notifications. With useLocal and a full 200-row page, it fetches the next
       // page by OFFSET and continues. Stops early when cancelRequested is set and returns false
       // only when fetching a later page fails.
       int row=0, ci; // The current row being added.
       boolean hasReadOnly=CDadosCarregados.flagV; // Cleared when the first row has no control with editMode 1
       PageControlSet rowControls;
       // sc is the row count of the current page. The outer loop continues while a page has rows.
       int sc=query.getRowCount();
       int readyToNotify=0, notify50=0;
       while (sc>0 && !cancelRequested)
       {
           query.moveNext();
           while (!query.isEof() && !cancelRequested)
           {
               // When the array is full, pending rows are notified before createRow grows it.
               if (row >= capacity) {
                   notifyRowsAdded(readyToNotify);
                   readyToNotify=0;
               }
               rowControls =createRow(row, hasReadOnly,true);
               // Only row 0 decides: hasReadOnly is cleared if that row has no type 6, 8 or 4
               // controls, or none with listMode, labelType or sourceKind equal to 1. Later rows
               // then skip the checkBgColor step in createRow.
               if (hasReadOnly && row==0)
               {   // Do such rows have no controls?
                   if ((rowControls.type6Count+rowControls.type8Count+rowControls.type4Count)==0) hasReadOnly=false;
                   else {
                       // Look for a control with editMode 1
                       boolean hasInEditable = false;
                       for (int i = 0; i < rowControls.type6Count; i++)
                           if (rowControls.type6Controls[i].listMode == 1) hasInEditable = true;
                       if (!hasInEditable)
                           for (int i = 0; i < rowControls.type8Count; i++)
                               if (rowControls.type8Controls[i].labelType == 1) hasInEditable = true;
                       if (!hasInEditable)
                           for (int i = 0; i < rowControls.type4Count; i++)
                               if (rowControls.type4Controls[i].sourceKind == 1) hasInEditable = true;
                       if (!hasInEditable) hasReadOnly = false;
                   }
               }
               // Populate the row
               for (ci=0;ci<columnsCount;ci++)
               {
                   if (queryMode ==3) // Columns mapped by columnOrder
                   {
                       if (columnScales[ci] > 0) rowControls.setScaledText(controlIds[ci], columnScales[ci], query.getString(columnOrder[ci]));
                       else rowControls.setControlCaption(controlIds[ci], query.getString(columnOrder[ci]));
                   }
                   else
                   {
                       if (columnScales[ci] > 0) rowControls.setScaledText(controlIds[ci], columnScales[ci], query.getString(ci));
                       else rowControls.setControlCaption(controlIds[ci], query.getString(ci));
                   }
                   // Counts one per row on its first column. With columnsCount 0, no rows are
                   // counted.
                   if (ci == 0) readyToNotify++;
               }
               // Apply the row color
               if (this.bold)
               {
                   // The row is made the selection for a moment so the form's styling calls see
                   // it, and then the old selection is restored.
                   int oldRow= selectedIndex;
                   selectedIndex =row;
                   form.applyToAllControls(false, 1, 0, readOnly ? 1 : 2, rowControls);
                   form.applyControl(null, 0, 0, rowControls);
                   selectedIndex = oldRow;
               }
               // Now if required, run the action on the looper (flagX20)
               if (flagX20) runRowAction(row);
               if (cancelRequested) break;
               row++;
               // Notifications go out after each of the first 9 rows and then after every 10th
               // (10, 20, 30 ...). Method 3 keeps counting and notifies once at the end.
               if (row<10 || (row%10)==0)
               {
                   if (method != 3) {
                       notifyRowsAdded(readyToNotify);
                       readyToNotify=0;
                   }
               }
               query.moveNext();
           }
           if (cancelRequested) break;
           // A page of 200 or more rows means more may follow. offset advances by 200 and the next
           // page runs on the same connection.
           if (query.useLocal && sc >= 200)
           {
               offset=offset+200;
               if (!CUtil.leftText(currentSql,6).equalsIgnoreCase("pragma")) limitSql=currentSql+" LIMIT "+pageSize+" OFFSET "+CUtil.LongToString(offset);
               else limitSql=currentSql; // can't limit the results of a pragma
               if (!query.executeSql(limitSql)) {
                   CUtil.showDialogOnUiThread("Error","Error filling a ListView!", form, form.uiHandler);
                   query.disconnect();
                   return false;
               }
               sc=query.getRowCount();
           }
           else sc=0;
       }
       // The remaining count is notified here. For method 3 it is held in notify50 until after
       // disconnect; for other methods notify50 stays 0 and that call posts nothing.
       if (method != 3) {
           notifyRowsAdded(readyToNotify);
       } else notify50=readyToNotify;
       query.disconnect();
       notifyRowsAdded(notify50);
       return true;
  }

    void notifyRowsAdded(final int count)
    {
        // Reports count appended rows starting at the adapter's own count, which is advanced on
        // the UI thread. With adapterRowCount 10 and count 5, positions 10 to 14 are reported and
        // the counter becomes 15. A count of zero posts nothing.
        if (count ==0) return;
        CUtil.runOnUiThread(false, form.uiHandler, new UiAction() {
            @Override
            public void run() {
                int start = adapterRowCount.getAndAdd(count);
                GridPageAdapter adapter = (GridPageAdapter) gridView.getAdapter();
                if (adapter != null) {
                    adapter.notifyItemRangeInserted(start, count);
                    adapter.notifyItemRangeInserted(start-1, 0);
                }
            }
        });
    }

   @Override
   public boolean isValid()
   {
       // Drops the reference to the grid view and always returns true. reset calls it before
       // rebuilding the view.
       gridView=null;
       return true;
   }

   public void waitUntilLoaded(int index) // Wait until the specified index is loaded (or the last row) before continuing.
   {
       // Waits for ten rows past index so that nearby rows are ready. Index 5 waits until 16 rows
       // exist or loading ends.
       index+=10;
       if (index >= rowCount.get()) {
           while (loading && index>= rowCount.get()) CUtil.sleepMillis(250);
       }
   }

    void waitWhileLoading()
    {
        while (loading) CUtil.sleepMillis(100);
    }

   @Override
   public String getValue()
   {
       // Returns the text stored by setStyle.
       return format;
   }

   public void setViewId(int i)
   {
       viewId=i;
       gridView.setId(i);
   }

   @Override
   public int getCount()
   {
       // Waits for any fill to finish, so the count is final.
       return awaitRowCount();
   }

   @Override
   public int getMaxValue()
   {
       // Returns the height stored by setPosition for the current mode.
       return views[form.axisIndex].getHeight();
   }

   @Override
   public android.view.View getView()
   {
       return gridView;
   }

   @Override
   public String getText2()
   {
       return defaultText ;
   }

   @Override
   public int getPosition()
   {
       // Returns the width stored by setSelectedIndex. getWidth and getHeight return the x and y
       // stored by setColumnCount and setRowCount.
       return views[form.axisIndex].getWidth();
   }

   @Override
   public int getWidth()
   {
       return views[form.axisIndex].getX();
   }

   @Override
   public int getHeight()
   {
       return views[form.axisIndex].getY();
   }

   @Override
   public void refresh()
   {

   }

   @Override
   public void reset()
   {
       int i;
       // Recreate the grid if needed / or reset if needed.
       if (gridView !=null)
       {
           boolean recreate;
           // After a mode change, the grid is rebuilt if the two modes differ in view type or
           // count; otherwise only the cell size changes. Both cases set a fresh adapter. Unless
           // rebuilt, the stored bounds are applied again, and every created row is then
           // refreshed.
           recreate= (lastMode != form.axisIndex);
           if (recreate)
           {
               // Recreate the view when the layout modes differ in type or count
               if (viewTypes[0]!=viewTypes[1] || columnCounts[0]!=columnCounts[1])
               {
                   View gc = getView();
                   AbsoluteLayout pf = (AbsoluteLayout) gc.getParent();
                   // isValid clears gridView, so the old view is kept in gc for removal, and
                   // createView builds a new one at the same viewId.
                   isValid();
                   pf.removeView(gc);
                   createView(pf, viewId, form, null);
                   GridPageAdapter adapter = new GridPageAdapter(this);
                   gridView.setAdapter(adapter);
               }
               else // Recompute the dimensions of the cells.
               {
                   if (viewTypes[form.axisIndex]==2) ((HorizontalGridView)gridView).setRowHeight(form.convertUnits(cellSizes[form.axisIndex].second, 2));
                   else ((VerticalGridView)gridView).setColumnWidth(form.convertUnits(cellSizes[form.axisIndex].first, 1));
                   GridPageAdapter adapter = new GridPageAdapter(this);
                   gridView.setAdapter(adapter);
                   recreate = false;
               }
           }
           if (!recreate) // not just else, since recreate may be modified above
           {
               refresh();
               gridView.setLayoutParams(new AbsoluteLayout.LayoutParams(form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2), form.convertUnits(views[form.axisIndex].getX(), 1), form.convertUnits(views[form.axisIndex].getY(), 2)));
           }
       }
       lastMode = form.axisIndex;
       for (i=0;i<countRows();i++)
       {
           rows[i].refreshAll();
       }
   }

   @Override
   public void setValue(String p0)
   {
       foreColor=p0;
       // A negative value gives background 0. Any other value is parsed with parseColorOrBlack and
       // also becomes the color restored on a deselected row in displayMode 3.
       if (CUtil.StringToInt(p0)<0) backColor2 =0;
       else backColor2 = CUtil.parseColorOrBlack(p0);
       try
       {
           if (gridView != null) {
               gridView.setBackgroundColor(backColor2);
               GridPageAdapter adapter = (GridPageAdapter) gridView.getAdapter();
               // The adapter is told that all data changed, so the visible rows redraw.
               if (adapter != null) adapter.notifyDataSetChanged();
           }
       } catch (Exception e) {}
   }

   @Override
   public void setSource(ValueSource p0)
   {
       source=p0;
   }

   @Override
   public void setStyle(String p0)
   {
       format=p0;
   }

   @Override
   public void setVisible(boolean p0)
   {
       // Sets active. For an existing grid, it also disables the grid and installs a listener that
       // intercepts every touch when p0 is false, or removes the listener when p0 is true. The
       // view's visibility is not changed here.
       active=p0;
       if (gridView != null) {
           // Prevent/enable touch events
           if (viewTypes[form.axisIndex]==2) {
               HorizontalGridView g = (HorizontalGridView) gridView;
               g.setEnabled(p0);
               g.setOnTouchInterceptListener(p0?null:new HorizontalGridView.OnTouchInterceptListener() { @Override public boolean onInterceptTouchEvent(MotionEvent me) { return true; } });
           }
           else {
               VerticalGridView g = (VerticalGridView) gridView;
               g.setEnabled(p0);
               g.setOnTouchInterceptListener(p0?null:new VerticalGridView.OnTouchInterceptListener() { @Override public boolean onInterceptTouchEvent(MotionEvent me) { return true; } });
           }
       }
   }

   @Override
   public void setPosition(int p0)
   {
       if (form.axisIndex==1 && CDadosCarregados.zoomLevel ==2) p0 = form.scaleHeight(p0);
       // Stores the grid height for the current mode, scaled in mode 1 when zoomLevel is 2.
       // getMaxValue returns it.
       views[form.axisIndex].setHeight(p0);
       if (gridView !=null)
       {
           AbsoluteLayout.LayoutParams g=(AbsoluteLayout.LayoutParams)gridView.getLayoutParams();
           g.height=form.convertUnits(p0,2);
           gridView.setLayoutParams(g);
       }
   }

   @Override
   public void setSize(int p0)
   {
       // Only stores the value in flags.
       flags=p0;
   }

   @Override
   public void setName(String p0)
   {
       // Only stores the value in backColor.
       backColor =p0;
   }

}
