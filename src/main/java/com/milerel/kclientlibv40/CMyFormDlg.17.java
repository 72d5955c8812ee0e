package com.milerel.kclientlibv40;

import android.app.Activity;
import com.google.zxing.BarcodeFormat;
import java.util.concurrent.locks.ReentrantLock;

public class CMyFormDlg extends Activity {
   Object lock2;
   ReentrantLock lock;
   static final String tokenSeparator = CDadosCarregados.fieldSeparator;
   static final String rowSep = CDadosCarregados.recordSeparator;
   double[] minScale;
   double[] maxScale;
   int[] colors;
   int[] heights;
   int[] colors2;
   int[] heights2;
   double scaleX;
   double scaleY;
   int topHeight;
   boolean useDefaultTopHeight;
   boolean autoSize;
   boolean scanActive;
   boolean editing;
   boolean editable;
   boolean hasX14;
   public boolean hasX24;
   boolean hasS1;
   boolean hasS4;
   boolean hasS5;
   boolean hasS12;
   boolean hasError;
   boolean enabled2;
   boolean hasSelection;
   boolean barcodeEnabled;
   boolean busy;
   String backgroundFile;
   ControlContainer controls = null;
   boolean busy2;
   Runnable pendingAction;
   boolean busyFlag;
   boolean ready;

   void dispatchCommand(CommandContext context) {
	   switch(CDadosCarregados.printCount) {
	   case 1:
		   readScanData(context);
		   break;

	   case 2:
		   readValueIndices(context);
		   break;

	   case 4:
		   readBarcodeList(context);
		   break;

	   case 6:
		   readReaderValues(context);
		   break;

	   case 7:
		   readDatalogicCodes(context);
		   break;

	   case 10:
		   readE1Values(context);
		   break;

	   case 11:
		   readScannerValues(context);
		   break;
	   case 12:
		   executeGetList(context);
		   break;
	   case 14:
		   rejectBarcodeFunction(context);
		   break;
	   case 15:
		   getSelectedRows(context);
		   break;
	   case 16:
		   fetchValuesToTargets(context);
		   break;
	   default:
		   // Builds one list of numeric type codes from the formats named in
		   // CDadosCarregados.pendingText. Its tokens are the data target, the count target and
		   // the separator expression, in that order.
		   CMyToken token = new CMyToken(getTokenString(context), tokenSeparator);
		   String dataTarget = token.GetNextToken();
		   String deviceTarget = token.GetNextToken();
		   String deviceFilter = CUtil.unescapeTags(CalculaExpressaoStr(token.GetNextToken(), getVars(context)));

		   if(deviceFilter.equals(""))
			   deviceFilter = "\r"; // Default to a carriage return.
		   int nDevices = 0;
		   String sDeviceTypes = CDadosCarregados.pendingText;
		   String deviceTypes = "";
		   // Formats are matched with indexOf on their enum names, so any name that is a substring
		   // of another would also match. Separators go only between entries, never before the
		   // first, and nDevices counts the entries written.
		   if(sDeviceTypes.indexOf(BarcodeFormat.EAN_13.toString()) >= 0) {
			   ++nDevices;
			   deviceTypes += "1";
			   // An EAN-13 with UPC_EAN_EXTENSION adds codes 5 and 9 after 1. EAN-8, UPC-A and
			   // UPC-E follow the same pattern with 6/10, 7/11 and 8/12.
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "5"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "9"; ++nDevices;
			   }
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.EAN_8.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "2"; ++nDevices;
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "6"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "10"; ++nDevices;
			   }
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_A.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "3"; ++nDevices;
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "7"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "11"; ++nDevices;
			   }
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_E.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "4"; ++nDevices;
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "8"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "12"; ++nDevices;
			   }
		   }
		   // CODE_39 always writes two codes, 13 and 29, and adds 2 to nDevices. For example, if
		   // only CODE_39 and ITF are named, the result is "13\r29\r15" with a count of 3.
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODE_39.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "13"; ++nDevices;
			   deviceTypes += deviceFilter;
			   deviceTypes += "29"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.ITF.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "15"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODABAR.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "19"; ++nDevices;
		   }
		   // CODE_128 writes three codes, 23, 34 and 35, and adds 3 in total; the last two are
		   // counted together by the += 2.
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODE_128.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "23"; ++nDevices;
			   deviceTypes += deviceFilter;
			   deviceTypes += "34";
			   deviceTypes += deviceFilter; deviceTypes += "35"; nDevices += 2;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODE_93.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "25"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.PDF_417.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "33"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.RSS_14.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "37"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.RSS_EXPANDED.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "39"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.DATA_MATRIX.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "40"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.QR_CODE.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "41"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.MAXICODE.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "42"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.AZTEC.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "74"; ++nDevices;
		   }
		   
		   // When no format matches, an empty list and a count of "0" are stored and the error
		   // state is still cleared.
		   SetTarget(dataTarget, deviceTypes, true, true, getVars(context));
		   SetTarget(deviceTarget, CUtil.intToText(nDevices), true, false, getVars(context));
		   CDadosCarregados.clearError(getErrorState(context));
	   }
   }


   /**
    * Computes the scale ranges for both orientations: index 0 is the current display and index 1
    * is the rotated one. It also sets scaleX and scaleY from the grid sizes.
    */
   void computeLayout() {
      CMyFormDlg rootDlg = this.getRootDlg();
      if(rootDlg == null)
		 rootDlg = this;
      // The top offset defaults to CDadosCarregados.lastButtonId. It is replaced by topHeight only
      // when busy is set and useDefaultTopHeight is off.
      int top = CDadosCarregados.lastButtonId;
      if(busy && !useDefaultTopHeight)
		 top = topHeight;
      for(int nx = 0; nx < 2; ++nx) {
		  double width;
		  double height;
		  if(nx == 0) {
			  width = CDadosCarregados.displayWidth;
			  height = CDadosCarregados.displayHeight;
			  // With hasSelection set, the navigation bar sizes for the current orientation are
			  // added back to the display size.
			  if(hasSelection) {
				  if(width > height)
					  { height += CDadosCarregados.navBarHeightLandscape; width += CDadosCarregados.navBarWidthLandscape; }
				  else
					  { height += CDadosCarregados.navBarHeight; width += CDadosCarregados.navBarWidth; }
			  }  
			  // When the measured shape disagrees with the grid's orientation, width and height
			  // are swapped. The navigation bar terms are swapped with them so the area matches
			  // the orientation the layout will use.
			  if(width > height && CDadosCarregados.gridColumns <= CDadosCarregados.fontSize) {
				  // It will be landscape.
				  height = CDadosCarregados.displayWidth + CDadosCarregados.navBarWidthLandscape;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeight;
				  width = CDadosCarregados.displayHeight + CDadosCarregados.navBarHeightLandscape;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidth;
			  }
			  else if(width <= height && CDadosCarregados.gridColumns > CDadosCarregados.fontSize) {
				  // It will be portrait.
				  height = CDadosCarregados.displayWidth + CDadosCarregados.navBarWidth;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeightLandscape;
				  width = CDadosCarregados.displayHeight + CDadosCarregados.navBarHeight;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidthLandscape;
			  }
		  }
		  
		  else {
			  // Start from the rotated display.
			  double displayWidth = CDadosCarregados.displayWidth;
			  double displayHeight = CDadosCarregados.displayHeight;
			  // The rotated case starts from the swapped display. If that swap already matches the
			  // grid's orientation, the result is replaced by the unrotated size, so index 1 never
			  // keeps an orientation that conflicts with the grid.
			  if(CDadosCarregados.displayWidth > CDadosCarregados.displayHeight) {
				  height = displayWidth + CDadosCarregados.navBarWidthLandscape;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeight;
				  width = displayHeight + CDadosCarregados.navBarHeightLandscape;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidth;
			  }
			  else {
				  height = displayWidth + CDadosCarregados.navBarWidth;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeightLandscape;
				  width = displayHeight + CDadosCarregados.navBarHeight;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidthLandscape;
			  }
			  if(width > height && CDadosCarregados.gridColumns > CDadosCarregados.fontSize) {
				  height = CDadosCarregados.displayHeight;
				  width = CDadosCarregados.displayWidth;
				  if(hasSelection)
					  { height += CDadosCarregados.navBarHeight; width += CDadosCarregados.navBarWidth; }
			  }
			  else if(width <= height && CDadosCarregados.gridColumns <= CDadosCarregados.fontSize) {
				  height = CDadosCarregados.displayHeight;
				  width = CDadosCarregados.displayWidth;
				  if(hasSelection)
					  { height += CDadosCarregados.navBarHeightLandscape; width += CDadosCarregados.navBarWidthLandscape; }
			  }
		  }
		  double widthUnits;
		  double heightUnits;
		  // The larger of gridColumns and fontSize is always paired with the longer side, so the
		  // units follow the screen's orientation.
		  if(width > height) {
			  if(CDadosCarregados.gridColumns > CDadosCarregados.fontSize)
				  { widthUnits = CDadosCarregados.gridColumns; heightUnits = CDadosCarregados.fontSize; }
			  else
				  { widthUnits = CDadosCarregados.fontSize; heightUnits = CDadosCarregados.gridColumns; }
		  }
		  else if(CDadosCarregados.gridColumns > CDadosCarregados.fontSize)
			  { widthUnits = CDadosCarregados.fontSize; heightUnits = CDadosCarregados.gridColumns; }
		  else
			  { widthUnits = CDadosCarregados.gridColumns; heightUnits = CDadosCarregados.fontSize; }
		  // The height and the height units are reduced for busy and editing together. This keeps
		  // the pixels-per-unit ratio in maxScale consistent with the space that remains.
		  if(busy)
			 height -= top;
		  if(rootDlg.editing && !hasSelection)
			 height -= CDadosCarregados.statusBarHeight;
		  if(busy) { heightUnits -= CDadosCarregados.lineSpacing; }
		  if(rootDlg.editing) { heightUnits -= CDadosCarregados.gridRows; }
		  // If widthUnits or heightUnits reaches zero after the reductions, the double division
		  // yields Infinity or NaN rather than throwing.
		  minScale[nx] = width / widthUnits;
		  maxScale[nx] = height / heightUnits;
		  // The stored values are passed back through computeRange for each orientation; the 1 and
		  // 2 select the kind of range.
		  colors[nx] = computeRange(colors[nx], 1, nx);
		  heights[nx] = computeRange(heights[nx], 2, nx);
		  colors2[nx] = computeRange(colors2[nx], 1, nx);
		  heights2[nx] = computeRange(heights2[nx], 2, nx);
      }
      double baseColumns = CDadosCarregados.gridColumns;
      double baseRows = CDadosCarregados.fontSize;
      double usableRows = CDadosCarregados.fontSize;
      double usableColumns = CDadosCarregados.gridColumns;
      if(busy) { usableRows -= CDadosCarregados.lineSpacing; usableColumns -= CDadosCarregados.lineSpacing; }
	  if(editing) {
		 usableRows -= CDadosCarregados.gridRows;
		 usableColumns -= CDadosCarregados.gridRows;
	  }
	  scaleX = baseRows / baseColumns; scaleY = usableColumns / usableRows;
   }


   /**
    * Reads value slots from the device registry and lists only the nonzero ones, in slot order,
    * joined by the separator. The list goes to the first target and its count to the second.
    */
   void readValueIndices(CommandContext context) {
	   CMyToken token = new CMyToken(getTokenString(context), tokenSeparator);
	   String dataTarget = token.GetNextToken();
	   String deviceTarget = token.GetNextToken();
	   String deviceFilter = CUtil.unescapeTags(CalculaExpressaoStr(token.GetNextToken(), getVars(context)));

      // An empty separator expression falls back to a carriage return, the same default used in
      // dispatchCommand.
      if(deviceFilter.equals("")) { deviceFilter = "\r"; }
	   ValueBuffer values = new ValueBuffer(null);
	   IntHolder index = new IntHolder(0);
	   int nx;
	   int nValues = 0;
	   String values2 = "";
	   int error = CDadosCarregados.deviceRegistry.readValues(values, index);
	   // On a read error the error is recorded and both targets are left unchanged.
	   if(error != 0)
	   { CDadosCarregados.setError(getErrorState(context), error, CDadosCarregados.deviceRegistry.lastError, "1.1429", context.offset); return; }
	   // index.value is the number of slots filled by readValues. Zero entries are skipped without
	   // being counted, so {3,0,7} gives "3\r7" with a count of 2.
	   for(nx = 0; nx < index.value; ++nx) {
		 if(values.values[nx] != 0) {
			 if(nValues > 0)
			  values2 += deviceFilter;
			 values2 += CUtil.intToText(values.values[nx]);
			 ++nValues;
		 }
	   }
	   SetTarget(dataTarget, values2, true, true, getVars(context));
	   SetTarget(deviceTarget, CUtil.intToText(nValues), true, false, getVars(context));
	   CDadosCarregados.clearError(getErrorState(context));
	} // void readValueIndices()


   /**
    * Applies a column order to a control identified by a "CTRL(n)" token. The order comes from
    * rowSep-separated "COL_IND(k)" tokens, which are one-based.
    */
   void setColumnIndices(CommandContext context) {
   	  CMyToken tokenizer = new CMyToken(getTokenString(context), tokenSeparator);
   	  int ctrlId = // Get control ID.
   		  CUtil.StringToInt( CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")") );
   	  String columnList = tokenizer.GetNextToken();
   	  ColumnControl control = null;
   	  // Controls in type9Controls are matched by their type field and searched first. Only if none
   	  // matches is the general findControl lookup used, and its result must be a ColumnControl.
   	  for(int nx = 0; nx < controls.type9Count; ++nx)
   		 if(controls.type9Controls[nx].type == ctrlId)
   		   { control = controls.type9Controls[nx]; break; }
   	  if(control == null) {
   		 ControlBase ctrl = controls.findControl(ctrlId);
	  	 if(ctrl != null && ctrl instanceof ColumnControl)
	  		 control = (ColumnControl)ctrl;
   	  }
   	  if(control == null) return;
   	  if(control.columnCount <= 0) return;
   	  CMyToken columnListTokens = new CMyToken(columnList, rowSep);
   	  // Exactly columnCount entries are written. Extra tokens are ignored, and missing ones
   	  // default to index 0. "COL_IND(3)" becomes index 2.
   	  for(int nx = 0; nx < control.columnCount; ++nx)
   		if(columnListTokens.HasTokens())
   			control.columnOrder[nx] = // Get next array index (one-based).
   				(CUtil.StringToInt( CUtil.extractBetween("COL_IND(", columnListTokens.GetNextToken(), ")") ) - 1);
   		else
   			control.columnOrder[nx] = 0; // If no line specified, use the first one.
   	  // The change is notified only after every entry of columnOrder has been written.
   	  control.notifyColumnsChanged();
   }

} // class CMyFormDlg
