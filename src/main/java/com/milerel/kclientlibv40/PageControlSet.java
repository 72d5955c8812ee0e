package com.milerel.kclientlibv40;

import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

// Set of all the controls present in a page.
public class PageControlSet
{
    // Number of controls of each type.
    int   type1Count = 0, type2Count = 0, type5Count = 0, type6Count = 0, type8Count = 0, type4Count = 0, type3Count = 0, type11Count = 0;
    int   type14Count = 0, type13Count = 0, type12Count = 0;
    int   type9Count = 0, type7Count = 0, type10Count = 0;
    int   viewCount = 0; // Count of controls that take part in the focus order.
    View[]                controlViews;
    FormControl[]         controls = null;            // List of all controls on a page.
    ButtonControl[]       type5Controls = null;       // Type 5 controls on a page.
    EditControl[]       type2Controls = null;       // Type 2 controls on a page.
    TextFieldControl[]    type1Controls = null;       // Type 1 controls on a page.
    ComboField[]          type6Controls = null;       // Type 6 controls on a page.
    ColumnControl[]        type9Controls = null;       // Type 9 controls on a page.
    ComponentDesc[]       type10Controls = null;      // Type 10 controls on a page.
    PictureControl[]      type11Controls = null;      // Type 11 controls on a page.
    CompoundButtonField[] type3Controls = null;       // Type 3 controls on a page.
    ListControl[]     type8Controls = null;       // Type 8 controls on a page.
    ControlView[]         type7Controls = null;       // Type 7 controls on a page.
    RadioGroupField[]     type4Controls = null;       // Type 4 controls on a page.
    ChartFormField[]      type12Controls = null;      // Type 12 controls on a page.
    GridTableControl[]    containers = null;          // Type 13 controls (containers) on a page.
    HtmlViewer[]          listContainers = null;      // Type 14 controls on a page.
    int                   controlCount,               // Number of controls in the set.
                          creationCounter;            // Counter passed to each control as it is configured.
    AbsoluteLayout layout;                            // Layout the controls are placed on.
    CMyFormDlg      dialog;
    GridTableControl parentContainer;


    public PageControlSet()
    {   type1Count=0; type2Count=0; type5Count=0; type6Count=0; type8Count=0; type4Count=0; type3Count=0; type11Count=0;
        type14Count=0; type13Count=0; type12Count=0;
        type9Count=0; type7Count=0; type10Count=0; controlCount=0; viewCount=0;
        layout=null; dialog=null; parentContainer = null; creationCounter=0;
    } // Constructor.


    /**
     * Runs both page queries for the given page id. Returns "" when both succeed, otherwise a
     * message with the failing query's lastError. The second query is not run if the first fails.
     */
    static String readPageQueries(CMyFormDlg dlg, int pageId, DbQuery typeReader, DbQuery detailReader)
    {   String allUsing = dlg.currentText;

        String typeQuery = "Select PGDTIP, Count(*) " +
                "From " + allUsing + "MFPGD " +
                "Where PGDIDJ = " + dlg.formId + " And PGDPID=" + CUtil.intToText(pageId) + " " +
                "Group By PGDTIP";
        if (!typeReader.execute(typeQuery))
        {   return "Error reading the controls of the page!\r\n"+
                    typeReader.error;
        }

        // Order by PGDFOR decides creation order and therefore focus order.
        String detailQuery =
                "Select PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDIM1, PGDFNT, " +
                "PGDFNS, PGDFNC, PGDFNP, PGDJTF, PGDFCR, PGDBCR, PGDSTP, PGDMSK, PGDDFV, PGDMNL, " +
                "PGDMXL, PGDMNV, PGDMXV, PGDLHG, PGDIPT, PGDMND, PGDFOR, PGDTXT, PGDDSC, PGDFCE, " +
                "PGDSVR, PGDSID, PGDSFD, PGDDFD, PGDTID, PGDTFD, PGDPTH, PGDPLN, PGDNOM, PGDSHD, " +
                "PGDDEC, PGDSLV, PGDEVN, PGDTOS, PGDSQA, PGDOPT, PGDCTB, PGDCCL, PGDORB, PGDFLT, " +
                "PGDLEP, PGDIDP, PGDBDR, PGDBDE, PGDTPM, PGDIM2, PGDTPC, PGDLNS, PGDIMX, PGDIMY, " +
                "PGDXP2, PGDYP2, PGDWD2, PGDHG2, PGDANE, PGDATF, PGDMKV, PGDFVR, PGDSGL, PGDADS, " +
                "PGDRHT, PGDTPB, PGDORC, PGDERC, PGDSRB, PGDSLT, PGDDET, PGDLCR, PGDSTC, PGDELH, " +
                "PGDIMW, PGDIMH, PGDITX, PGDITY, PGDITW, PGDITH, PGDRDC, PGDCRP, PGDCRL, PGDPID, " +
                "PGDLOP, PGDLOL, PGDCWP, PGDCWL, PGDCHP, PGDCHL, PGDSFS, PGDDBP, PGDTX1, PGDTX0, " +
                "PGDBDC, PGDBSH, PGDNCP, PGDNCL, PGDHTX, PGDFS2, PGDWRP, PGDSFC, PGDSFP, PGDSBC, " +
                "PGDACL " +
                "From " + allUsing + "MFPGD " +
                "Where PGDIDJ = " + dlg.formId + " And PGDPID=" + CUtil.intToText(pageId) + " " +
                "Order By PGDFOR Asc";
        if (!detailReader.execute(detailQuery))
        {   return "Error reading the controls of the page!\r\n"+
                    detailReader.error;
        }

        return "";
    } // readPageQueries


    /**
     * Links the visible, focusable, enabled views into a closed loop for both down and forward
     * focus, the last pointing back to the first. With three views A, B, C: A to B, B to C, C to
     * A.
     */
    public void assignNextFocus()
    {   int ix;
        int enabledCount = 0;
        View[] curArray = new View[viewCount];

        for (ix = 0; ix < viewCount; ix++)
        {   if (controlViews[ix] != null && controlViews[ix].getVisibility() == View.VISIBLE &&
                    controlViews[ix].isFocusable() && controlViews[ix].isEnabled())
            {   curArray[enabledCount] = controlViews[ix];
                enabledCount++;
            }
        } // Do for all controls.

        // A single eligible view gets -1 so focus does not move to itself. With none, nothing is
        // assigned.
        if (enabledCount == 1)
        {   curArray[0].setNextFocusDownId(-1);
            curArray[0].setNextFocusForwardId(-1);
            return;
        }

        for (ix = 0; ix < (enabledCount - 1); ix++)
        {   try
            {   curArray[ix].setNextFocusDownId(curArray[ix+1].getId());
                curArray[ix].setNextFocusForwardId(curArray[ix+1].getId());
            }
            catch(Exception e)
            {}
        } // Do for all previous controls.

        // Wraps the last eligible view back to the first, which closes the cycle.
        if (enabledCount > 1)
        {   try
            {   curArray[enabledCount - 1].setNextFocusDownId(curArray[0].getId());
                curArray[enabledCount - 1].setNextFocusForwardId(curArray[0].getId());
            }
            catch(Exception e)
            {}
        }

    } // assignNextFocus


    /**
     * Releases resources of type 14 and then type 13 controls only. Other types are left to
     * releaseControls.
     */
    void freeContainers()
    {   int ix;

        for (ix = 0; ix < type14Count; ix++)
        {   listContainers[ix].deleteTempFile();   // Free up the resources of the list.
        }

        for (ix = 0; ix < type13Count; ix++)
        {   containers[ix].releaseRows();// Free up the resources of the container.
        }

    } // freeContainers


    // Create all views in this control set, based on pre-existing views (and indexes).
    boolean attachViews(BorderedLayout borderedLayout)
    {   int ix, offset = 0;

        for (ix = 0; ix < controlCount; ix++)
        {   controls[ix].createView(borderedLayout,ix,dialog,borderedLayout.getChildAt(offset));
            offset++;
        }

        // Make this control set the owner of the layout.
        borderedLayout.owner = this;

        // Use the layout as the layout of this control set.
        layout = borderedLayout;

        return true;
    } // attachViews.


    /**
     * Builds every control of a page from two queries: row counts per type, then one row per
     * control. Returns "" on success or the error text from readPageQueries. Reader queries passed
     * in by the caller are used as they are and are not closed here.
     */
    String loadControls(final CMyFormDlg dlg, int pageId, boolean withLayout, DbQuery typeReader, DbQuery detailReader)
    {   int ix;
        DbQuery typeData, detailData;

        if (withLayout)
        {   // Create an AbsoluteLayout, to hold the controls in the indicated coordinates.
            // Every touch passing through the page layout is recorded in
            // CDadosCarregados.lastTouchEvent before normal dispatch continues.
            layout =
                new AbsoluteLayout(dlg) // Dialog as context.
                {   @Override
                    public boolean onInterceptTouchEvent(MotionEvent evt)
                    {  CDadosCarregados.lastMotionEvent = evt; return super.onInterceptTouchEvent(evt);  } // Intercept current motion event.
                }
                ;
        }

        dialog = dlg;

        if (typeReader == null)
        {   typeData = new DbQuery(CDadosCarregados.mainDatabase);
        }
        else
        {   typeData = typeReader;
        }

        if (detailReader == null)
        {   detailData = new DbQuery(CDadosCarregados.mainDatabase);
        }
        else
        {   detailData = detailReader;
        }

        // Run the queries when they were not supplied by the caller.
        if (typeReader == null || detailReader == null)
        {   String resultString = readPageQueries(dlg, pageId,typeData,detailData);
            if (resultString.equals("")==false)
            {   return resultString;
            }
        }

        // The first query yields one row per type as (type, count). The arrays below are sized
        // from these counts, so the second query must return exactly that many rows of each type,
        // or the per-type counters below run past their arrays.
        typeData.moveFirst(); // Position query on the start of the result set.

        // Allocate space for each type of control, as directed by the queries.
        viewCount = 0;      // Total controls that take part in the focus order.
        while (typeData.isEof()==false)
        {   int type = CUtil.StringToInt(typeData.readString(0)),
                count = CUtil.StringToInt(typeData.readString(1));

            switch(type)
            {   case 1:  type1Controls = new TextFieldControl[count]; type1Count = count; break;
                case 2:  type2Controls = new EditControl[count]; type2Count = count; viewCount = viewCount + count; break;
                case 3:  type3Controls = new CompoundButtonField[count]; type3Count = count; viewCount = viewCount + count; break;
                case 4:  type4Controls = new RadioGroupField[count]; type4Count = count; viewCount = viewCount + count; break;
                case 5:  type5Controls = new ButtonControl[count]; type5Count = count; break;
                case 6:  type6Controls = new ComboField[count]; type6Count = count; viewCount = viewCount + count; break;
                case 7:  type7Controls = new ControlView[count]; type7Count = count; break;
                case 8:  type8Controls = new ListControl[count]; type8Count = count; viewCount = viewCount + count; break;
                case 9:  type9Controls = new ColumnControl[count]; type9Count = count; viewCount = viewCount + count; break;
                case 10: type10Controls = new ComponentDesc[count]; type10Count = count; break;
                case 11: type11Controls = new PictureControl[count]; type11Count = count; break;
                case 12: type12Controls = new ChartFormField[count]; type12Count = count; break;
                case 13: containers = new GridTableControl[count]; type13Count = count; break;
                case 14: listContainers = new HtmlViewer[count]; type14Count = count; viewCount = viewCount + count; break;
                default: break;
            }

            typeData.moveNext();
        }

        // The total array size is the sum of all per-type counts. For example, 3 type 1, 2 type 2
        // and 1 type 13 gives 6 slots.
        controls = new FormControl[controlCount = type1Count + type2Count + type3Count + type4Count + type5Count + type6Count + type7Count + type8Count + type9Count + type10Count + type11Count + type12Count + type13Count + type14Count];

        if (viewCount > 0)
        {   controlViews = new View[viewCount];
        }
        for (ix=0; ix < viewCount; ix++)
        {   controlViews[ix] = null;
        }

        // The window flag is set on the UI thread before any type 14 control is created, so those
        // controls start out under hardware acceleration.
        if (type14Count > 0)
        {   CUtil.runOnUiThread(true, dlg.uiHandler,
                new UiAction()
                {   @Override
                    public void run()
                    {  dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); // Use hardware accelerated graphics for the list controls.
                    }
                } );
        }

        // Create each control, from the detailed information provided by the second query.
        controlCount = 0;

        // Last created type 10 control, passed on to the controls that follow it.
        int currentControlCount;
        // Holds the most recent type 10 control. Every control configured after it, of any type,
        // receives it until another type 10 row appears.
        ComponentDesc previousExternalControl = null;

        // One running index per type (slot 0 is type 1). It gives each control its position in its
        // own typed array while ix gives its position in controls.
        short controlCounters[] = {0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        detailData.moveFirst(); // Position on start of result set of the control-creation query.

        // Rows arrive ordered by PGDFOR, so both controls and controlViews hold controls in that
        // order, and assignNextFocus chains focus in it.
        for (ix = 0, currentControlCount = 0; detailData.isEof()==false; ++ix)
        {   int level = CUtil.StringToInt(detailData.readString(1)),
                counter = controlCounters[level-1];

            // Allocate the correct type of object for this control.
            switch(level)
            {   case 1:  type1Controls[counter] = new TextFieldControl();
                         controls[ix] = type1Controls[counter]; break;
                case 2:  type2Controls[counter] = new EditControl();
                         controls[ix] = type2Controls[counter]; break;
                case 3:  type3Controls[counter] = new CompoundButtonField();
                         controls[ix] = type3Controls[counter]; break;
                case 4:  type4Controls[counter] = new RadioGroupField();
                         controls[ix] = type4Controls[counter]; break;
                case 5:  type5Controls[counter] = new ButtonControl();
                         controls[ix] = type5Controls[counter]; break;
                case 6:  type6Controls[counter] = new ComboField();
                         controls[ix] = type6Controls[counter]; break;
                case 7:  type7Controls[counter] = new ControlView();
                         controls[ix] = type7Controls[counter]; break;
                case 8:  type8Controls[counter] = new ListControl();
                         controls[ix] = type8Controls[counter]; break;
                case 9:  type9Controls[counter] = new ColumnControl();
                         controls[ix] = type9Controls[counter]; break;
                case 10: type10Controls[counter] = new ComponentDesc();
                         controls[ix] = type10Controls[counter];
                         previousExternalControl = type10Controls[counter]; break;
                case 11: type11Controls[counter] = new PictureControl();
                         controls[ix] = type11Controls[counter]; break;
                case 12: type12Controls[counter] = new ChartFormField();
                         controls[ix] = type12Controls[counter]; break;
                case 13: containers[counter] = new GridTableControl();
                         controls[ix] = containers[counter]; break;
                case 14: listContainers[counter] = new HtmlViewer();
                         controls[ix] = listContainers[counter]; break;

                default: break;
            }


            // Configure this control's values and behaviors, according to the current row of the query.
            FormControl.configure(controls[ix], detailData, dlg, this, withLayout, layout, creationCounter++, previousExternalControl);


            // Keep the views of the controls that take part in the focus order.
            if (level == 2 || level == 3 || level == 4 || level == 6 || level == 8 || level == 9 || level == 14)
            {   controlViews[currentControlCount] = controls[ix].getView();
                ++currentControlCount;
            }

            ++controlCounters[level - 1]; // Increase counter for this type of control.

            controlCount++;

            detailData.moveNext(); // Next line of data.
        } // do for all controls of this component

        // Only queries created in this method are closed. Caller-supplied readers stay open.
        if (typeReader == null) typeData.close();
        if (detailReader == null) detailData.close();

        // Focus chaining needs real views, so it runs only when a layout was built.
        if (withLayout)
        {   assignNextFocus();
        }

        return "";
    } // loadControls


    /**
     * Releases every control and drops the layout link. The control arrays themselves are kept.
     */
    boolean releaseControls()
    {   int ix;

        for (ix = 0; ix < controlCount; ix++)
        {   controls[ix].isValid();  // Let each control free its resources.
        }

        layout = null;  // Get rid of the link to the layout.

        return true;
    } // releaseControls


	// Determine type of control with a certain name (or -1, if none found).
	int getTypeByName(String controlName)
	{   int ix, ix2;
        
        for (ix = 0; ix < controlCount; ix++)
        {   if (controlName.equalsIgnoreCase(controls[ix].name)==true)
            {   return controls[ix].type;
            }
        }
        
        for (ix=0; ix < type13Count; ix++)
        {   PageControlSet curControlSet = containers[ix].getRow(0);  // Search in the row with index 0.
            if (curControlSet != null)
            {   ix2 = curControlSet.getTypeByName(controlName);
                if (ix2 != -1)
                {   return ix2;
                }
            }
        }
        
		return -1; 
	} // getTypeByName
    

    /**
     * The control name is parsed as a numeric id. An unknown id gives "".
     */
    String getQuotedValue(String controlName)
    {   FormControl control = findControl(CUtil.StringToInt(controlName));
    
        if (control != null)
        {   return control.getQuotedValue(true);
        }

        return "";
    } // getQuotedValue


	// Retrieve the kind of control with the indicated ID (0 if not found).
	int getKind(String controlName)
	{	FormControl control = findControl(CUtil.StringToInt(controlName));
		
		if (control != null)
		{   return control.kind;
		}
		
		return 0;
	} // getKind


	// Retrieve the text of control with the specified ID.
	String getText(String controlName)
	{	FormControl control = findControl(CUtil.StringToInt(controlName));

		if (control != null)
		{   return control.getText2();
		}

		return "";
	} // getText


	/**
	 * Finds a control by id in this set first, then in the current row of each type 13 container,
	 * recursing into nested containers. Returns null when none matches.
	 */
	FormControl findControl(int controlId)
    {   int ix;
        
        for (ix = 0; ix < controlCount; ix++)
        {   if (controls[ix].type == controlId)
            {   return controls[ix];
            }
        }
        
        for (ix = 0; ix < type13Count; ix++) // Search also in the current row of each container.
        {   PageControlSet container = containers[ix].getCurrentRow();
            if (container != null)
            {   FormControl control = container.findControl(controlId);
                if (control != null) return control;
            }
        }
        
        return null;
    } // findControl


	// Return the control with a given ID, even if found in a container row (or null, if not found).
	FormControl findControlInRow(int controlId, int containerIndex)
	{   int ix;

        for (ix = 0; ix < controlCount; ix++)
        {   if (controls[ix].type == controlId)
            {   return controls[ix];
            }
        }

        for (ix=0; ix < type13Count; ix++)
        {   PageControlSet container;

            if (containerIndex < 0)
            {   container = containers[ix].getCurrentRow();
            }
            else
            {   container = containers[ix].getRow(containerIndex);
            }

            if (container != null)
            {   FormControl control = container.findControl(controlId);
                if (control != null) return control;
            }
        }

        return null;

	} // findControlInRow


    // Retrieve a control with a given ID and level, also searching the current rows of the containers.
    FormControl findControlOfLevel(int controlId, int level)
    {   int ix;
        
        for (ix = 0; ix < controlCount; ix++)
        {   if (controls[ix].type == controlId && controls[ix].level == level)
            {   return controls[ix];
            }
        }
        
        for (ix = 0; ix < type13Count; ix++)
        {   PageControlSet curControlSet = containers[ix].getCurrentRow();
            if (curControlSet != null)
            {   FormControl control = curControlSet.findControlOfLevel(controlId,level);
                if (control != null) return control;
            }
        }
        
        return null;
    } // findControlOfLevel


	// Retrieve the type 7 control with a given controlId (or null, if not found).
	public ControlView findControlView(int controlId)
	{   int ix;
        
        for (ix = 0; ix < type7Count; ix++)
        {   if (type7Controls[ix].type == controlId)
            {   return type7Controls[ix];
            }
        }
        
        for (ix = 0; ix < type13Count; ix++) // Search also in the current row of each container.
        {   PageControlSet curControlSet = containers[ix].getCurrentRow();
            if (curControlSet != null)
            {   ControlView container = curControlSet.findControlView(controlId);
                if (container != null) return container;
            }
        }
       
        return null;
    } // findControlView


    void resetControls()
    {   int ix;
        for (ix = 0; ix < controlCount; ix++)
        {   controls[ix].reset();
        }

    } // resetControls


    // Set a caption/enabled state/visibility/value or other property of a control.
    void setControlProperty(int controlIndex, int property, String value)
    {   FormControl control = findControl(controlIndex);
        if (control == null)
        {
            return;
        }

        if (property == 0)
        {
            control.setCaption(value); // Caption of the control.
        }
        else
        if (property == 1) // Set enabled state of control.
        {   control.setEnabled(value.equals("1"));

            // Set state on linked counterpart, if the source is custom.
            if (control.binding != null && control.source == FormControl.ValueSource.CUSTOM)
            {   control.binding.setEnabled(value.equals("1"));
            }
        }
        else
        if (property == 2) // Set visibility of control.
        {   if (value.equals("1")||value.equals("3")) // 1 or 3 = visible.
            {   control.setVisible(true);
            }
            else
            {   control.setVisible(false);
            }

            if (control.level==2)
            {   ((EditControl)control).setSynced(value.equals("3"));
            }
        }
        else
        if (property == 3) // Set check status of control.
        {   if (value.equals("1"))
            {   control.checked = true;
            }
            else
            {   control.checked = false;
            }
        }
        else
        if (property == 4) // Set style for control.
        {   control.setStyle(value);
        }
        else
        if (property == 5) // Set new name for control.
        {   control.setName(value);
        }
        else
        if (property == 6) // Set a new value of the control.
        {   if (control.binding!=null)
            {   if (control.source == FormControl.ValueSource.NONE)
                {   control.setValue(value);
                }
                control.binding.setValue(value); // Pass same value to linked component.
            }
            else
            {   control.setValue(value);
            }
        }
        else
        if (property == 7) // New number of columns.
        {   control.setColumnCount(CUtil.StringToInt(value));
            if (control.binding != null) control.binding.setColumnCount(CUtil.StringToInt(value));
        }
        else
        if (property == 8) // New number of rows.
        {   control.setRowCount(CUtil.StringToInt(value));
            if (control.binding != null) control.binding.setRowCount(CUtil.StringToInt(value));
        }
        else
        if (property == 9) // New selected index.
        {   control.setSelectedIndex(CUtil.StringToInt(value));
            if (control.binding != null) control.binding.setSelectedIndex(CUtil.StringToInt(value));
        }
        else
        if (property == 10) // New position.
        {   control.setPosition(CUtil.StringToInt(value));
            if (control.binding != null) control.binding.setPosition(CUtil.StringToInt(value));
        }
        else
        if (property == 11) // New source value ("1" = custom, otherwise none).
        {   if (value.equals("1"))
            {   if (control.binding != null)
                {   if (control.enabled) control.binding.setEnabled(true);
                    control.setSource(FormControl.ValueSource.CUSTOM);
                }
                else
                {   control.setSource(FormControl.ValueSource.STANDARD);
                }
            }
            else
            {   control.setSource(FormControl.ValueSource.NONE);
                if (control.binding != null) control.binding.setEnabled(false);
            }
        }
        else
        if (property == 13)   // New index, limited to 0..99.
        {   control.index = CUtil.StringToInt(value);
            if (control.index < 0)
            {   control.index = 0;
            }
            else if (control.index > 99)
                 {  control.index = 99;
                 }

            if (control.binding != null) control.binding.index = control.index;

            // The control is active only when its index is 0 or equals the dialog's current index,
            // and it is enabled. A CUSTOM binding follows the same state.
            if ( (control.index == dialog.currentIndex || control.index == 0) && control.enabled )
            {   control.applyEnabled(true);
                if (control.binding != null && control.source == FormControl.ValueSource.CUSTOM) control.binding.applyEnabled(true);
            }
            else
            {   control.applyEnabled(false);
                if (control.binding != null && control.source == FormControl.ValueSource.CUSTOM) control.binding.applyEnabled(false);
            }
        }
        else
        if (property == 14)   // Hint.
        {   if (control.level == 2)
            {   ((EditControl)control).setHint(value);
            }
        }
        else
        if (property == 15)   // New text for this control (leaves size the same).
        {   int[] newSize = control.size;
            control.setDisplay(value,newSize[0],newSize[1],control.fontSize);
        }
        else   // New size/location.
        if (property == 16 || property == 17)
        {   int[] newSize;

            // Property 16 replaces one dimension chosen by dialog.axisIndex. For example, with
            // axisIndex 1, size {100, 40} and value "60", the result is {100, 60}.
            if (property == 16) // New value for one of the two size entries.
            {   newSize = new int[2];
                newSize[0] = control.size[0];
                newSize[1] = control.size[1];

                newSize[dialog.axisIndex] = CUtil.StringToInt(value);
            }
            else // (if property == 17).
            {   control.setDisplay(control.label,control.size[0],control.size[1],CUtil.StringToInt(value));
                return;
            }

            control.setDisplay(control.label,newSize[0],newSize[1],control.fontSize);
        }
        else   // Replace the current image file with a new image.
        if (property == 18)
        {   if (control.level == 11)
            {   ((PictureControl)control).setAltImageFile(value);
            }
        }
        else   // hint
        if (property == 19)
        {   control.hint = value;
        }
        else   // size
        if (property == 20)
        {   control.setSize(CUtil.StringToInt(value));
        }
        else   // max length of the input
        if (property == 49)
        {   if (control.level == 2)
            {   EditControl edit = (EditControl) control;

                if (!value.equals("") && edit.kind == 1)
                {   edit.hasMaxLength = true;
                    edit.maxLength = CUtil.StringToInt(value);

                    if (edit.editor != null) // Editor may not exist yet.
                    {   edit.editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(edit.maxLength)});
                    }

                } else
                {   edit.hasMaxLength = false;

                    if (edit.editor != null) // Editor may not exist yet.
                    {   edit.editor.setFilters(new InputFilter[] {});
                    }
                }

                // The focus listener is rebuilt after every change so it sees the new limits.
                edit.setupFocusListener();
            }
        }
        else   // Minimum value of the input.
        if (property == 50)
        {   if (control.level == 2)
            {   EditControl edit = (EditControl) control;

                // Minimum applies only to input kind 2 with a non-empty value. An empty value
                // clears it.
                if (!value.equals("")  && edit.kind == 2)
                {   edit.hasMinimum = true;
                    edit.minimum = CUtil.StringToDouble(value);
                }
                else
                {   edit.hasMinimum = false;
                }

                edit.setupFocusListener();
            }
        }
        else   // Maximum value of the input.
        if (property == 51)
        {   if (control.level == 2)
            {   EditControl edit = (EditControl) control;

                // Maximum follows the same rule as the minimum.
                if (!value.equals("") && edit.kind == 2)
                {   edit.hasMaximum = true;
                    edit.maximum = CUtil.StringToDouble(value);
                }
                else
                {   edit.hasMaximum = false;
                }

                edit.setupFocusListener();
            }

        }
        else   // Decimal places of the input.
        if (property == 52)
        {   if (control.level == 2)
            {   EditControl edit = (EditControl) control;

                // Decimal places follow the same rule. The input type is refreshed, since the
                // number of decimals affects which keys it accepts.
                if (!value.equals("") && edit.kind == 2)
                {   edit.hasDecimals = true;
                    edit.decimalPlaces = CUtil.StringToInt(value);

                } else
                {   edit.hasDecimals = false;
                }

                edit.updateInputType();
                edit.setupFocusListener();

            }

        }

    } // setControlProperty


	// Set a new caption for a control.
	void setControlCaption(int controlIndex, String value)
	{   FormControl control = findControl(controlIndex);
	
		if (control != null)
		{   control.setCaption(value);
		}
		
    } // setControlCaption


	// Set the text of a control with the specified ID, as a number rounded to scale decimals.
	void setScaledText(int controlIndex, int scale, String value)
	{
		setControlCaption(controlIndex, value.equals("") ? value : CUtil.formatDouble(CUtil.StringToDouble(value), 12, scale, true));
	} // setScaledText


    // Refresh every control of the set, after the orientation (axis index) changed (the form and
    // the grid rows both call it).
    void refreshAll()
    {   int ix;
        for (ix = 0; ix < controlCount; ix++)
        {   controls[ix].refresh();
        }

    } // refreshAll


    // Clear all values from all controls.
	void clearAllValues()
    {   int ix;

        for (ix=0; ix < controlCount; ix++)
        {   controls[ix].startCycle(false, "","", 0,0);
        }

        // Let all container controls refresh their rows.
        for (ix=0; ix < type13Count; ix++)
        {   containers[ix].refreshRows();
        }

        // Wait for all controls that are still running to finish.
        for (ix=0; ix < controlCount; ix++)
        {   while(controls[ix].running)
            {   CUtil.sleepMillis(100);
            }
        }

    } // clearAllValues


} // class PageControlSet
