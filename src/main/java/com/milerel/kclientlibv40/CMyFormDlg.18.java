package com.milerel.kclientlibv40;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

public class CMyFormDlg extends Activity {
final static String tokenSeparator=CDadosCarregados.fieldSeparator;
boolean hasCustomTheme;
boolean active;
boolean paused;
volatile int pendingStatus;
public int formId;
volatile boolean resultReceived;
int statusCode;
int delay;
int boxCount;
int mode;
boolean busy3;
int backgroundX;
int backgroundMode;
int tableCount;
ActionRunner helper = new ActionRunner(this);
ControlContainer controls = null;
String currentText = "";
boolean hasError;
boolean editing;
public final LayoutHelper displayInfo;
int backgroundColorFlag;
final Handler uiHandler;
boolean hasSelection;
int[] pendingIds;
boolean busyFlag;
BroadcastReceiver dynamicReceiver;
boolean autoClose;
boolean backgroundThread;
boolean finishing;
boolean hasPreviousValue;
boolean busy2;

/**
 * Each scanner type has its own handler, and the dispatch returns at once. Only types not listed
 * fall through to the camera-based scan below.
 */
void startScan(final ScannerState state) {
int type=CDadosCarregados.scannerType;
if(type==1){readScannerData(state);return;}
if(type==2){executeGetStatus(state);return;}
if(type==4){scanBarcode(state);return;}
if(type==6){readTagBlock(state);return;}
if(type==7){scanBarcodeType7(state);return;}
if(type==8){scanBarcodeOnce(state);return;}
if(type==10){scanBarcodeType10(state);return;}
if(type==11){readNfcTag2(state);return;}
if(type==12){scanBarcode2(state);return;}
if(type==14){rejectSerialFunction(state);return;}
if(type==15){parseAndAssignResult(state);return;}
if(type==16){readRfidTag(state);return;}
{

// The first token names the target for the scanned text and the second names the target for the
// numeric format code. The next two are evaluated, but their results are discarded.
CMyToken t=new   CMyToken(ExtractToken(state), tokenSeparator);
String c=t.GetNextToken();
String viewName=t.GetNextToken();
CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(),getTempVars(state)));
CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(),getTempVars(state)));
// This status must be reset to 0 before the scan starts, because the wait loop below runs until
// something sets it to a nonzero value.
CDadosCarregados.activeStatusCode=0;
final BoolHolder bResult=new BoolHolder(false);

// Device count 2 always hands the scan to an external app through an intent, so the camera
// permission is checked only for the other modes.
if(CDadosCarregados.deviceCount!=2&&!ensurePermission(Manifest.permission.CAMERA)){
CDadosCarregados.reportError(getScriptContext(state),-20,"User did not give permission to access the camera!","1.2256",state.offset);
return;
}
CUtil.runOnUiThread(true,uiHandler,new UiAction() {
@Override
public void run() {
try {
Intent scanIntent;
// Mode 3 uses an installed app that answers the SCAN action if one resolves. If none resolves, or
// the lookup throws, it falls back to the bundled CaptureActivity.
if(CDadosCarregados.deviceCount==2){
scanIntent = new   Intent("com.google.zxing.client.android.SCAN");
}
else if(CDadosCarregados.deviceCount==3){
// prefer an installed scanner app, else use the built-in one
try {
scanIntent = new Intent("com.google.zxing.client.android.SCAN");
ResolveInfo info=scanIntent.resolveActivity(getPackageManager());
if(info==null){
scanIntent = new   Intent("com.google.zxing.client.android.KSCAN");
scanIntent.setClass(CMyFormDlg.this, CaptureActivity.class);
}
}
catch(Exception ex)
{
scanIntent = new   Intent("com.google.zxing.client.android.KSCAN");
scanIntent.setClass(CMyFormDlg.this, CaptureActivity.class);
}
}else{
scanIntent = new   Intent("com.google.zxing.client.android.KSCAN");
scanIntent.setClass(CMyFormDlg.this, CaptureActivity.class);
}

// The format list comes from pendingText, which setBarcodeTypes builds as a comma-separated list
// of BarcodeFormat names.
scanIntent.putExtra("SCAN_FORMATS",   CDadosCarregados.pendingText);
scanIntent.putExtra("RESULT_DISPLAY_DURATION_MS",0L);
scanIntent.putExtra("ASSUME_GS1",true);
// The result is not returned here; the scan thread picks it up later through the shared
// CDadosCarregados fields.
startActivityForResult(scanIntent, 11);

}
catch(Exception e)
{
CDadosCarregados.reportError(getScriptContext(state),-915,"Error starting intent!\r\n"+e.toString(),"1.1828",state.offset);
// The flag is set before the status becomes -1, so the waiting thread returns without also
// reporting "User canceled".
bResult.value = true;
CDadosCarregados.activeStatusCode=-1;
}
}
});

// wait for the scan activity to report its result
while(CDadosCarregados.activeStatusCode==0)
CUtil.sleepMillis(250);

// After the wait, currentPath holds the format name and currentFileName holds the scanned text.
if(bResult.value)
return;
if(CDadosCarregados.activeStatusCode==-1)
{
CDadosCarregados.reportError(getScriptContext(state),-1,"User canceled!","1.1829",state.offset);
return;
}


String pt="";
// These codes are the reverse of the mapping in setBarcodeTypes, so a reported code can be passed
// back to select the same format. For example, AZTEC gives 74 here, and 74 maps back to AZTEC
// there.
if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.AZTEC.toString()))pt="74";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.CODABAR.toString()))pt="19";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.CODE_128.toString()))
{
// A CODE_128 result that starts with "]C1" loses those 3 characters and is reported as 34 instead
// of 23. Both codes map back to CODE_128.
if(CDadosCarregados.currentFileName.startsWith("]C1"))
{

CDadosCarregados.currentFileName= CUtil.middleText(CDadosCarregados.currentFileName,3,CDadosCarregados.currentFileName.length()-3);
pt="34";
}
else
pt="23";
// One trailing character with code 29 is dropped from CODE_128 text.
if(CDadosCarregados.currentFileName.endsWith(String.valueOf((char)29)))
CDadosCarregados.currentFileName= CUtil.leftText(CDadosCarregados.currentFileName,CDadosCarregados.currentFileName.length()-1);
}
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.CODE_39.toString()))pt="13";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.CODE_93.toString()))pt="25";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.DATA_MATRIX.toString()))pt="40";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.EAN_13.toString()))pt="1";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.EAN_8.toString()))pt="2";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.ITF.toString()))pt="15";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.MAXICODE.toString()))pt="42";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.PDF_417.toString()))pt="33";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString()))pt="41";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.RSS_14.toString()))pt="37";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.RSS_EXPANDED.toString()))pt="39";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.UPC_A.toString()))pt="3";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.UPC_E.toString()))pt="4";
else if(CDadosCarregados.currentPath.equalsIgnoreCase(BarcodeFormat.UPC_EAN_EXTENSION.toString()))pt="11";
SetTarget(c,CDadosCarregados.currentFileName,true,true,getTempVars(state));
SetTarget(viewName,pt,true,false,getTempVars(state));
CDadosCarregados.completeAction(getScriptContext(state));
return;
}


}
/**
 * This alternates mode between pendingIds[0] and pendingIds[1], so pendingIds must hold at least 2
 * entries. It stops when busy3 is set, or after boxCount steps if boxCount is positive. Afterwards
 * the original mode is restored and redrawn.
 */
void cycleDisplayValues() {
// busyFlag stays true for the whole cycle and is cleared only after the final redraw.
busyFlag=true;
int oldMode=mode;
int index=0;
int count=0;
// alternate between the two modes until stopped or the count is reached
while(!busy3)
{
mode=pendingIds[index];

// The layout is applied on the UI thread without waiting, while this thread sleeps for delay
// milliseconds between steps.
CUtil.runOnUiThread(false,uiHandler,new UiAction() {
@Override
public void run() {
applyLayout();
}
});
count++;
CUtil.sleepMillis(delay);
if(boxCount>0 && count>=boxCount)
break;
index++;
if(index>1)index=0;
}
mode = oldMode;

CUtil.runOnUiThread(false,uiHandler,new UiAction() {
@Override
public void run() {
applyLayout();
}
});
busyFlag=false;
}
void validateData(ScannerState state) {
CMyToken t = new   CMyToken(ExtractToken(state), tokenSeparator);

t.GetNextToken();

String rs = CalculaExpressaoStr(t.GetNextToken(),getTempVars(state));
// There is one slot per '\r'-separated item. Empty items are skipped, so only the first cnt2
// entries are filled and passed on.
int cnt = 1 + CUtil.countChar(rs, '\r');
int[] lens = new int[cnt];
CMyToken tr = new   CMyToken(rs,   "\r");
int cnt2=0;
while(tr.HasTokens() && cnt2<cnt){

String str = tr.GetNextToken();
if(str.equals(""))
continue;
lens[cnt2] =   CUtil.StringToInt(str);
cnt2++;
}
int i=CDadosCarregados.deviceRegistry.setSymbologies(lens,cnt2);
if(i!=0)CDadosCarregados.reportError(getScriptContext(state),i,CDadosCarregados.deviceRegistry.errorMessage,"1.1428",
state.offset);
else
CDadosCarregados.completeAction(getScriptContext(state));

}
void setDataFields(ScannerState state) {
CMyToken t = new   CMyToken(ExtractToken(state), tokenSeparator);

CDadosCarregados.printerControl.firstParameter=t.GetNextToken();
CDadosCarregados.printerControl.secondParameter=t.GetNextToken();

int er=CDadosCarregados.printerControl.execute(true);
if(er!=0)
CDadosCarregados.reportError(getScriptContext(state), er,CDadosCarregados.printerControl.errorMessage,"1.2192",state.offset);
else
CDadosCarregados.completeAction(getScriptContext(state));
}

void reorderColumn(ScannerState state) {
CMyToken t = new   CMyToken(ExtractToken(state), tokenSeparator);
// The control is given as CTRL(id) and the column as COL_IND(expr). Columns are 1-based, and
// anything outside 1..columnCount is ignored.
int ctrlId=CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
int colInd=CUtil.StringToInt(
CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", t.GetNextToken(), ")"),getTempVars(state)));
int action=CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(),getTempVars(state)));
String val=t.GetNextToken();
int intVal=0;
// Actions 1 and 2 take a numeric value; any other action evaluates the value as a string.
if(action==1 || action==2)
intVal=CUtil.StringToInt(CalculaExpressaoNum(val,getTempVars(state)));
else
val=CalculaExpressaoStr(val,getTempVars(state));

ColumnControl ctl=null;
int i;
// The type-9 list is searched first, and the general lookup is tried only when the id is not found
// there.
for(i=0;i<controls.type9Count;i++){
if(controls.type9Controls[i].type==ctrlId){
ctl=controls.type9Controls[i];
break;
}
}
if(ctl==null){
ControlBase cb=controls.findControl(ctrlId);
if(cb!=null){
if(cb instanceof ColumnControl)
ctl=(ColumnControl)cb;
}
}
if(ctl==null)return;
if(colInd<=0 || colInd>ctl.columnCount)return;
int pos;
if(action==1){
boolean visible;
// Only a value of exactly 1 shows the column; any other value hides it.
if(intVal==1)visible=true;else visible=false;
ctl.setColumnVisible(colInd-1,visible);
}
else if(action==2){
// The target position is 1-based as well. The column is removed from its slot, the entries between
// are shifted, and the column is placed at the target. For example, order [0,1,2,3] with column 1
// moved to position 3 gives [1,2,0,3].
int td=intVal-1;
if(td>=0 && td<ctl.columnCount) {
pos=-1;
for(i=0;i<ctl.columnCount; i++) {
if(ctl.columnOrder[i]==colInd-1){
pos=i;
break;
}
}
if(pos<0)return;

if(pos<td) {
for(i=pos;i<td;i++)
ctl.columnOrder[i]=ctl.columnOrder[i+1];
}
else if(pos>td) {
for(i=pos;i>td;i--)
ctl.columnOrder[i]=ctl.columnOrder[i-1];
}
// Listeners are notified only when the order actually changed.
if(pos!=td) {
ctl.columnOrder[td]=colInd-1;
ctl.notifyColumnsChanged();
}
}
}

}
/**
 * Types with their own handler return first. The rest build the format list used by the camera
 * scan.
 */
void setBarcodeTypes(ScannerState state) {
int type=CDadosCarregados.scannerType;
if(type==1){setScannerValues(state);return;}
if(type==2){validateData(state);return;}
if(type==4){sendScannerData(state);return;}
if(type==6){setTagReaderTypes(state);return;}
if(type==7){setDatalogicTypes(state);return;}
if(type==10){writeNumericList(state);return;}
if(type==11){sendIntArray(state);return;}
if(type==12){setScanList(state);return;}
if(type==14){showSerialBarcodeUnsupported(state);return;}
if(type==15){setDataArray(state);return;}
if(type==16){setFieldValues(state);return;}
CMyToken t = new   CMyToken(ExtractToken(state), tokenSeparator);
t.GetNextToken();

String rs = CalculaExpressaoStr(t.GetNextToken(),getTempVars(state));
int cnt = 1 + CUtil.countChar(rs, '\r');
int[] lens = new int[cnt];
CMyToken tr = new   CMyToken(rs,   "\r");
int cnt2=0;
while(tr.HasTokens()){

String str = tr.GetNextToken().trim();
if(str.equals(""))
continue;
lens[cnt2] =   CUtil.StringToInt(str);
cnt2++;
}
// build the comma separated list of formats for the scanner
String classes = "";
for(int i=0;i<cnt2;i++)
{
int gl=lens[i];
String format="";
String extension="";
// Codes 5-12 repeat the base formats of codes 1-4 and also add UPC_EAN_EXTENSION. Codes with no
// mapping add nothing.
if(gl==1)
format=BarcodeFormat.EAN_13.toString();
else if(gl==2)
format=BarcodeFormat.EAN_8.toString();
else if(gl==3)
format=BarcodeFormat.UPC_A.toString();
else if(gl==4)
format=BarcodeFormat.UPC_E.toString();
else if(gl==5){
format=BarcodeFormat.EAN_13.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==6){
format=BarcodeFormat.EAN_8.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==7){
format=BarcodeFormat.UPC_A.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==8){
format=BarcodeFormat.UPC_E.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==9){
format=BarcodeFormat.EAN_13.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==10){
format=BarcodeFormat.EAN_8.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==11){
format=BarcodeFormat.UPC_A.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==12){
format=BarcodeFormat.UPC_E.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==13)
format=BarcodeFormat.CODE_39.toString();
else if(gl==15)
format=BarcodeFormat.ITF.toString();
else if(gl==19)
format=BarcodeFormat.CODABAR.toString();
else if(gl==23)
format=BarcodeFormat.CODE_128.toString();
else if(gl==25)
format=BarcodeFormat.CODE_93.toString();
else if(gl==29)
format=BarcodeFormat.CODE_39.toString();
else if(gl==33)
format=BarcodeFormat.PDF_417.toString();
else if(gl==34)
format=BarcodeFormat.CODE_128.toString();
else if(gl==35)
format=BarcodeFormat.CODE_128.toString();
else if(gl==37)
format=BarcodeFormat.RSS_14.toString();
else if(gl==39)
format=BarcodeFormat.RSS_EXPANDED.toString();
else if(gl==40)
format=BarcodeFormat.DATA_MATRIX.toString();
else if(gl==41)
format=BarcodeFormat.QR_CODE.toString();
else if(gl==42)
format=BarcodeFormat.MAXICODE.toString();
else if(gl==74)
format=BarcodeFormat.AZTEC.toString();
if(!format.equals("")){
if(classes.equals(""))classes=format;
else{
// A format already present in the list is not added again, so repeated codes yield one entry each.
if(classes.indexOf(format)<0)
classes+=","+format;
}
}
if(!extension.equals("")){
if(classes.equals(""))classes=extension;
else{
if(classes.indexOf(extension)<0)
classes+=","+extension;
}
}
}
// An empty list is stored as is when no code maps to a format.
CDadosCarregados.pendingText = classes;
CDadosCarregados.completeAction(getScriptContext(state));
}
}
