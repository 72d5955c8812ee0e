package com.milerel.kclientlibv40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android_serialport_api.SerialPort;

import com.google.android.gms.location.LocationServices;
import barcode.BarcodeWriter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sysdevmobile.MSSTabletV50.KClientDlg;

import ftp.FtpConnection;
import license.LicenseChecker;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CDadosCarregados  extends MultiDexApplication {
	public final static String K_VERSION = "V4.0.0 2021-11-02";

	public static boolean enabled=true;

	public static boolean startedFlag;
	public static boolean resumedFlag;
	public static String dataPath;
	public static String appPath;
	public static String externalPath;
	public static Activity currentActivity;

	public static String terminalCode="1";
	public static int dbMode=2;
	public static String appCode="KC40";
    public static String projectName="";
    public static String projectVersion="";
	public static String projectPath="";
	public static String syncLogFile="";
    public static boolean syncRunning=false;
	public static String syncMessage="";

	public static int screenWidth=0;
	public static int screenHeight=0;
	public static int selectedIndex=-1;
	public static int statusBarHeight=25;
	public static int navBarHeightPortrait;
	public static int navBarHeightLandscape;
	public static int navBarWidthPortrait;
	public static int navBarWidthLandscape;
	public static int marginLeft;
	public static int marginTop;
	public static int marginRight;
	public static int marginBottom;
	public static int zoomLevel=1;

	public final static String STX=String.format("%c", 2);
	public final static String EOT=String.format("%c", 4);
	public final static String ENQ=String.format("%c", 5);
	public static boolean debugMode=false;
	public static String userCode="";
	public static String mssDbKey="";
	public static String userName;
	public static String sessionId="";
	public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public final static BluetoothSocket[] bluetoothSockets=new BluetoothSocket[40];
	public final static SerialPort[] serialPorts =new SerialPort[40];

	public static AtomicInteger pendingCount=new AtomicInteger(0);
	public static AtomicInteger activeCount=new AtomicInteger(0);
	public static volatile Intent resultIntent = null;
	public static volatile boolean resultReady = false;

	public static volatile boolean resultCanceled = false;
	public static volatile int resultCode = 0;
	public static volatile Uri resultUri = null;
	public static volatile int requestCode=0;
	public static volatile KClientDlg mainDialog = null;
	public static volatile CMyFormDlg currentForm = null;
	public static volatile CMyFormDlg previousForm = null; 
	public static Activity m_androidMainActivity = null;
	
	public static long lastTouchTime=0;
	public static int touchCount = 0;
	public static int baseDpi = 0;
	public static int formWidth = 0;
	public static int formHeight = 0;

	public static int formTop=0;
	public static int formLeft = 0;
	public static int formState = 0;
	public static boolean fullScreen = false;
	public static boolean keyboardLocked=false;
	public static boolean menuVisible=false;
	public static boolean restartRequested;
	public static boolean demoMode;
	public static int rotation;
	public static float density;
	public static com.google.firebase.messaging.RemoteMessage messagingHandle;
	
	public static int clickThreshold = 2;

	public static MotionEvent lastMotionEvent = null;
	public static String inputText = "";
	public static volatile int jsResultCode = 0;
	public static volatile String jsResult = "";
	public static volatile String jsError = "";
	public static volatile JsExecutor jsExecutor = null;
	public static int tableCount = 0;
	public static String tableNames="";
	public static boolean tablesLoaded = false;
	public static boolean keyboardVisible = false;
	public static String lastForm = "";
	public static String startForm = "";

    public static final double PI = Math.atan2(0.0D, -1.D);

	public static volatile IntHolder defaultMessageQueue = new IntHolder(0);

	public static int screenOffsetX = 0;
    public static int screenOffsetY = 0;
    public static String syncPath ="";
    public static String exportPath ="";
    
    public static String importPath ="";
    /** The terminal's model, sent to the synchronisation server. */
    public static String terminalModel = "";
    /** Sent to the synchronisation server with the terminal's identity. */
    public static int minPrintLines = 0;
    /** Sync files written in the platform's default charset (else ISO-8859-1). */
    public static boolean useDefaultTheme = false;
    public static String deviceSerial; 
    public static String deviceName;
	public static int historySize=10;
	public static int historyCount=0;
	public static String[] historyForms=new String[historySize];
	public static String[] historyParams=new String[historySize];
	// attached database names, each stored as STX + name + '\u0003'
	public static String attachedDatabases = "";
	public static String configCode;
	public static TerminalLogin terminalLogin;
	public static final int K_DB_FIELDS = 1000;
	public static final int K_MAX_FORM_VARIABLES= 100;
	public static String[] dbFieldValues=new String[K_DB_FIELDS];
	public static boolean[] dbFieldFlags=new boolean[K_DB_FIELDS];

	public static double[] scaleFactors=new double[2];
	public static double[] zoomFactors=new double[2];
	public static int minZoom=-2;
	public static int maxZoom=2;
	public static double zoom=1.0;
	public static int zoomStep=0;
	public static Paint bitmapPaint=new Paint();

	public static boolean soundEnabled = true;
 
	public static long lastSyncTime= -1;
	public static String lastSyncHour="";
	public static String lastSyncDate="";

	public static boolean syncPending = false;

	public static DbConnection appDatabase=null;
	public static DbConnection mainDatabase=null;
	public static DbConnection configDatabase=null;

	public static String [][]tableFieldValues=null;
	public static boolean [][]tableFieldFlags=null;

	public final static int K_MAX_PRN_CMDS = 10;
	public static Socket [] printerSockets =new Socket [K_MAX_PRN_CMDS];
	public static DatagramSocket [] printerDatagramSockets =new DatagramSocket [K_MAX_PRN_CMDS];
	public static BluetoothSocket[] printerBtSockets =new BluetoothSocket [K_MAX_PRN_CMDS];
	public static int[] printerPorts=new int[K_MAX_PRN_CMDS];
	public static long[] libraryHandles=new long[K_MAX_PRN_CMDS];
	public static RandomAccessFile[] printerFiles=new RandomAccessFile[K_MAX_PRN_CMDS];
	public static int []printerTypes=new int[K_MAX_PRN_CMDS];
	public static String []printerNames=new String[K_MAX_PRN_CMDS];

	public final static int K_MAX_MSG=60;
	public static String[] commMessages =new String[K_MAX_MSG];
	public final static int K_MAX_MSGI=50;
	public static String[] printMessages =new String[K_MAX_MSGI];
	public static String demoBuffAlocator = "HFHGGHGFGMFHFMLH";

	public static PrinterSlot[] printerSlots = new PrinterSlot[K_MAX_PRN_CMDS];
	public static int printerSlotCount = 0;

	public static CodeEntry codeEntry=new CodeEntry();
	public static volatile IntHolder printQueue = new IntHolder(0);
	public static boolean scannerEnabled=false;

	public static int scannerMode = 0;
	public static String scanData="";
	public static String scanType="";
	public static ConnectionHandler connectionHandler = null;

	public static com.StarMicronics.jasura.b_2 starPrinter = null; 

	public static AdlinkScanner portSettings = null;

	public static BarcodeScanner barcodeScanner =new BarcodeScanner(); 
	public static PrinterControl printerControl  = new PrinterControl();
	public static M3Scanner m3Scanner=new M3Scanner();
	static {
		new ResourceLoader();
	}
	public static SocketPool socketPool = new SocketPool();
	public static SerialLink serialLink=null;
	public static BarcodeReader2 barcodeReader = null;
	public static GsmLink gsmLink = null;

	public static BarcodeScanner3 barcodeScanner3=null;

	public static DeviceRegistry deviceRegistry = new DeviceRegistry();
	public static ScreenLayout screenLayout = new ScreenLayout();
	public static int btPrinterType = 1;
	public static DbConnection localDatabase=null;
	public static ScannerType scannerType=null;
	public static BluetoothHelper bluetoothHelper = null;
	public static BluetoothHelper secondaryBluetoothHelper = null;

	public static DataReader dataReader=null;

	public static int BT_PRINTER_ZPL=1;
	public static int BT_PRINTER_EPL=2;
    public static int BT_PRINTER_CPLC=3;
    public static int BT_PRINTER_ESC_POS=4;
    public static int BT_PRINTER_IR=5;

    
	public static int numberFormat=0;
	public static String currencySymbol="";
	public static int currencyPosition=0;
	public static String defaultNumber="0";
	public static String thousandSeparator = "";
	public static String lineSeparator="\r\n";
	public static int dateOrder=0;
	public static int timeFormat=0;
    public static String decimalSeparator=".";
	public static String dateSeparator = "";
	public static String timeSeparator = "";
	public static int selectedPrinter=-1;
	public static BluetoothAdapter bluetoothAdapter=null;

	public static FtpConnection ftpConnection = null;
	public static SSHFTPClient sshFtpClient = null;
	public static int ftpMode = 0;

	public static BarcodeWriter barcodeWriter = null;

	public static LicenseChecker licenseChecker = null;

	public static LocationManager locationManager = null;
	public static PrinterJob printerJob = null;
	public static PrinterJob secondaryPrinterJob=null;
	public static int printCopies=1;

	public static PrintSession printSession = null;
	public static boolean printPreview = false;
	public static boolean printLandscape = false;
	public static double printScale=1.0;
	public static String printTitle="";
	
	public static ScannerType syncTask=null;
	public static NfcController nfcController=null;
	public static GoogleApiClient googleApiClient=null;
	public static ValidationUtil validationUtil=null;
	public static ProcessTask speechInputReceiver=null;

	public static String labelOk="OK";
	public static String labelCancel="Cancel";
    public static String labelSpace="Space";
	public static String labelCapsLock="Caps Lock";
	public static String labelShift="Shift";
    public static String labelClear="Clear";
	public static String labelEnter="Enter";
	public static int dialogTheme = 0;

	// separators: script parameters (ACTPAR) and nested lists of rows and cells
	public final static String tokenSeparator = STX;
	public final static String recordSeparator = EOT;
	public final static String valueSeparator = ENQ;

	// start and layout state the launcher or the first form sets
	public static Context appContext = null;
	public static long lastTimestamp = 0;
	public static int uiThreadId = 0;
	public static int lastButtonId = -1;
	public static int lineSpacing = 0;
	public static int gridRows = 0;
	public static int textSizeUnit = 0;
	public static double penScale = 1.0;
	public static int minPenOffset = 0;
	public static int maxPenOffset = 0;
	public static boolean flagV = false;
	public static boolean printFlag = false;
	public static boolean syncActive = false;
	public static long lastHandle = -1;
	public static int autoCloseDelay = 0;
	public static int keyEventMode = 0;
	public static int copyCounter = 0;
	public static int pageCounter = 0;
	public static String placeholderText = "";
	public static boolean isFormOpen = false;
	public static String stateText = "";
	public static String titleText = "";
	public static int lastEventId = 0;
	public static String notificationChannelId = "";
	public static String notificationChannelName = "";
	// remote databases: the relay client, the terminal's host name sent at login, the online flag
	// and the options that remote tables pass to the relay
	public static RemoteDbClient remoteDb = new RemoteDbClient();
	public static String serverHost = "";
	public static boolean isOnline = false;
	public static String remoteOptions = "";
	public static String scanDataTarget = "";
	public static String scanStatusTarget = "";
	/** Name of the scanner profile BarcodeScanner2 loads first; empty: the "default" profile. */
	public static String scannerProfileName = "";
	public static String pendingText = "";
	public static int deviceCount = 0;
	public static SyncTask syncTaskHandle = null;
	public static PortSettings starScanState = null;

	// results handed back by activities started for a result (request codes 8 to 17)
	public static volatile int activeStatusCode = 0;
	public static volatile int pendingRequestCode = 0;
	public static volatile int pendingUriCount = 0;
	public static volatile boolean printRunning = false;
	public static volatile boolean printCancelled = false;
	public static volatile boolean isListening = false;
	public static volatile boolean isCommunicating = false;

	// image file types of CUtil.saveBitmapFile: 1 BMP, 2 JPEG, 3 GIF (not written), 4 PCX, 5 PNG
	public final static int imageTypeUnsaved = 3;
	public final static int imageTypeJpeg = 2;
	public final static int imageTypePcx = 4;
	public final static int imageTypePng = 5;

	static {
		scaleFactors[0]=1.;
		scaleFactors[1]=1.;
		zoomFactors[0]=1.;
		zoomFactors[1]=1.;
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		dialogTheme=0;
		if(Build.VERSION.SDK_INT>=28){ // Android 9.0 
			dialogTheme=android.R.style.Theme_DeviceDefault_Dialog_Alert;
		}
	}


	public CDadosCarregados() {
        super();

    }

    public static void resumeReaders() {
        BarcodeReader2 barcodeReader2=CDadosCarregados.barcodeReader;
        if(barcodeReader2!=null){
            barcodeReader2.resume();
        }
        SerialLink serialLink2=CDadosCarregados.serialLink;
        if(serialLink2!=null){
            serialLink2.resume();
        }
    }
    public static void pauseReaders() {
        BarcodeReader2 barcodeReader2=CDadosCarregados.barcodeReader;
        if(barcodeReader2!=null){
            barcodeReader2.pause();
        }
        SerialLink serialLink2=CDadosCarregados.serialLink;
        if(serialLink2!=null){
            serialLink2.pause();
        }
    }
	public static void connectGoogleApi(Context context) {
		if(CDadosCarregados.googleApiClient!=null){
			return;
		}
		CDadosCarregados.googleApiClient=new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
		ConnectionResult cr=CDadosCarregados.googleApiClient.blockingConnect(10, TimeUnit.SECONDS); // Espera ate 10 segundos
		if(!cr.isSuccess()){
			CDadosCarregados.googleApiClient=null;
		}
	}
	public static void clearCodeEntry(CodeEntry ce){
		if(ce==null){
			return;
		}
		ce.index=0;
		ce.name="";
		ce.value="";
		ce.code=0;
	}
	public static void clearShareCache(Context context) {
		String s1=CUtil.withTrailingSeparator(context.getCacheDir().getAbsolutePath(),false)+"KSHAREK";
		File pathFile=new File(s1);
		File[]files=pathFile.listFiles();
		if(files==null){
			return;
		}
		for(int x1=0; x1<files.length; x1++){
			if(files[x1].isDirectory()){
				continue;
			}
			@SuppressWarnings("unused")
			boolean deleted=files[x1].delete();
		}
	}
	static String getPrintMessage(int nMsg)
	{
		if((nMsg<0)||(nMsg>=25)){
			return "";
		}
		return printMessages[nMsg];
	}
	static String formatPrintMessage(int n_msg1, String s, int n_msg2, String p1)
	{
		if((n_msg1<0)&&(n_msg2<0)){
			return "";
		}
		if(n_msg1>=25){
			return "";
		}
		if(n_msg2>=25){
			return "";
		}
		if(n_msg1<0){
			return s+printMessages[n_msg2]+p1;
		}
		if(n_msg2<0){
			return printMessages[n_msg1]+s+p1;
		}
		return printMessages[n_msg1]+s+printMessages[n_msg2]+p1;
	}
	static String readMssParameter(DbQuery rs,String sPar,StringHolder sVal)
	{
		if(sVal==null){
			return "";
		}
		if(!rs.execute("Select TERVAL From MSTER "
				+"Where TERPAR='"+sPar+"'")){
			return "Error reading parameter from MSS Database!\r\n"+rs.error;		
		}
		rs.moveNext(); 
		if(!rs.isEof()){
			sVal.value=rs.readString(0);
		}else{
			sVal.value="";
		}
		return "";
	}
	public static void getTableVariables(String sTable, StringArrayHolder vFields, BoolArrayHolder vFlags) {
		if(sTable.equals("")){
			vFields.values=dbFieldValues;
			vFlags.values=dbFieldFlags;
			return;
		}
		int nTable=0;
		String sTab=CUtil.textBefore(sTable,".");
		CMyToken token=new CMyToken(tableNames,";");
		while(token.HasTokens()){
			String tb0=token.GetNextToken();
			if(tb0.length()<=0){
				continue;
			}

			if(sTab.equals(tb0)){
				vFields.values=tableFieldValues[nTable];
				vFlags.values=tableFieldFlags[nTable];
				return;
			}

			nTable++;
		}
		vFields.values=dbFieldValues;
		vFlags.values=dbFieldFlags;
	}
	public static void initialize(Activity act) {
		openConfigDatabase();
		int x1;
		for(x1=0; x1<K_MAX_PRN_CMDS; x1++){
			printerSockets[x1]=null;
			printerDatagramSockets[x1]=null;
			printerBtSockets[x1]=null;
		}
		for(x1=0; x1<K_MAX_PRN_CMDS; x1++){
			printerFiles[x1]=null;
			printerNames[x1]="";
		}
		for(x1=0; x1<K_MAX_PRN_CMDS; x1++) {
			printerSlots[x1]=new PrinterSlot();
		}
		for(x1=0; x1<40; x1++){
			serialPorts[x1]=null;
			bluetoothSockets[x1] = null;

   		}
		for(x1=0; x1<K_MAX_PRN_CMDS; x1++){
			libraryHandles[x1]=0;
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        loadCommMessages();
        loadPrintMessages();
		jsExecutor = new JsExecutor(act);
		  Point size = new Point();
		  Display display = act.getWindowManager().getDefaultDisplay();
		 display.getSize(size);
		 screenWidth = size.x;
		 screenHeight = size.y;
		navBarHeightLandscape = getNavigationBarHeight(act,2);
		navBarHeightPortrait = getNavigationBarHeight(act,1);
		navBarWidthLandscape = getNavigationBarWidth(act,2);
		navBarWidthPortrait = getNavigationBarWidth(act,1);
		statusBarHeight=25;
		int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	        statusBarHeight=act.getResources().getDimensionPixelSize(resourceId);
	      }
	}
	static void loadPrintMessages() {
		printMessages[0]="Can't open file\"";
		printMessages[1]="\"";
		printMessages[2]="Error reading the Document from Database!";
		printMessages[3]="Error selecting printer.";
		printMessages[4]="Error reading printer layout.";
		printMessages[5]="Wrong Number of arguments for the function:";
		printMessages[6]="Error executing printer instruction.";
		printMessages[7]="Invalid SQL Function!";
		printMessages[8]="Error executing N1 SQL function!";
		printMessages[9]="Error executing N2 SQL function!";
		printMessages[10]="Error reading printer layout or end of layout not found!";
		printMessages[11]="Error registering Printer CE or invalid license!";
		printMessages[12]="Error executing N3 SQL function!";
		printMessages[13]="Continue Printing?";
		printMessages[14]="Click ok to continue printing...";
		printMessages[15]="Can't open port.";
		printMessages[16]="Error initializing printer!";
		printMessages[17]="Can't configure Serial Port!";
		printMessages[18]="Error reading the tables from the Data Base!";
		printMessages[19]="Error reading synchronization configuration!";
		printMessages[20]="Error executing an SQL query in a remote database!";
		printMessages[21]="Error writing to printer port!";
		printMessages[22]="Error validating certified documents requirements!";
		printMessages[23]="Error generating barcode image!";
		printMessages[24]="Error starting/finishing page or document in printer";
		printMessages[25]="Error creating file!";
	}
	static void loadCommMessages() {
		commMessages[0]="Establishing local connection...";
		commMessages[1]="Opening COM port ";
		commMessages[2]="Opened COM port ";
		commMessages[3]="Unable to send identification!";
		commMessages[4]="Didn't received confirmation!";
		commMessages[5]="Invalid confirmation!";
		commMessages[6]="Authorized!";
		commMessages[7]="Not authorized!";
		commMessages[8]="Failed to establish local connection...";
		commMessages[9]="Unable to open COM port ";
		commMessages[10]="Establishing GSM connection...";
		commMessages[11]="Calling ";
		commMessages[12]="Call Established!";
		commMessages[13]="Failed to establish GSM connection...";
		commMessages[14]="Invalid phone number!";
		commMessages[15]="Phone busy!";
		commMessages[16]="TimeOut calling ";
		commMessages[17]="Error writing to port ";
		commMessages[18]="Establishing TCP/IP connection...";
		commMessages[19]="Opening port ";
		commMessages[20]="Opened port ";
		commMessages[21]="Failed to establish TCP/IP connection...";
		commMessages[22]="Unable to connect to ";
		commMessages[23]="Sending files!";
		commMessages[24]="Sent all files!";
		commMessages[25]="Error in communication!";
		commMessages[26]="Error compressing file ";
		commMessages[27]="Error sending file ";
		commMessages[28]="Receiving files!";
		commMessages[29]="Error receiving files!";
		commMessages[30]="Received all files!";
		commMessages[31]="Error receiving files!";
		commMessages[32]="Unable to send end of communication!";
		commMessages[33]="Didn't receive end of communication!";
		commMessages[34]="End of communication!";
		commMessages[35]="Processing files!";
		commMessages[36]="Online Request!";
		commMessages[37]="Sending request!";
		commMessages[38]="Error sending request!";
		commMessages[39]="Waiting for answer!";
		commMessages[40]="Error receiving answer!";
		commMessages[41]="Received answer!";
		commMessages[42]="Error! Invalid answer!";
		commMessages[43]="Error copying file!";
		commMessages[44]="Receiving answer...";
		commMessages[45]="Processing files on server!";
		commMessages[46]="Please wait...";
		commMessages[47]="Establishing Bluetooth connection...";
		commMessages[48]="Ok";
		commMessages[49]="Abort";
		commMessages[50]="Cancel";
		commMessages[51]="Ignore";
		commMessages[52]="No";
		commMessages[53]="Retry";
		commMessages[54]="Yes";
	}
	static boolean openConfigDatabase()
	{
		if(configDatabase!=null){
			configDatabase.close();
			configDatabase=null;
			System.gc();
		}
		String sFile=CUtil.normalizePath(dataPath+"\\Kalipso.KDB");
		boolean b_abrir=false;
		if(!CUtil.fileExists(sFile)){ 
			b_abrir=true;
		}

		configDatabase = new DbConnection();
		boolean openRet=configDatabase.open(sFile,"",K_DB_FIELDS,true,false);
		if(openRet==false){
			CUtil.showMessage("Error. Unable to connect to the terminal configuration Data Base.", currentActivity);
			return false;
		}
		DbQuery dbq=new DbQuery(configDatabase);
		if(!b_abrir){
			if(!dbq.execute("select * from sqlite_master where tbl_name='MFTER'")){
				CUtil.showMessage("Error. Unable to read the terminal configuration Data Base.", currentActivity);
				dbq.close();
				return false;
			}
			if(dbq.getRowCount()==0){
				b_abrir=true;
			}
		}

		if(b_abrir){
			if(!dbq.execute("CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, "
					+"SYNTIP SMALLINT, SYNPRT INT, SYNBDR SMALLINT, SYNPAR SMALLINT, "
					+"SYNDTB SMALLINT, SYNSTB SMALLINT, SYNFLX SMALLINT, "
					+"SYNTMO INT, SYNTNT INT, SYNTMW INT, "
					+"SYNREC NTEXT, SYNALT NTEXT, SYNNOM NTEXT, SYNSRV NTEXT, "
					+"SYNTEL NTEXT, SYNUSR NTEXT, SYNPWD NTEXT, SYNMPW NTEXT, "
					+"SYNCMG INT, SYNENC INT, SYNACL NTEXT, SYNSYN NTEXT, "
					+"Primary Key(SYNNUM))")){
				CUtil.showMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
				dbq.close();
				return false;
			}
			if(!dbq.execute("CREATE TABLE MFTER (TERPAR NTEXT, TERDSC NTEXT, "
					+"TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, "
					+"Primary Key(TERPAR))")){
				CUtil.showMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
				dbq.close();
				return false;
			}
			if(!dbq.execute("Insert Into MFTER(TERPAR, TERVAL, TERDSC) "
					+"Values('COD','1','Codigo do terminal')")){
				CUtil.showMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
				dbq.close();
				return false;
			}

		}
		terminalCode=CUtil.readSetting(dbq, "COD", null);
		int i_cod=CUtil.StringToInt(terminalCode);
		if(i_cod==0){
			terminalCode="1";
		}

		if(!loadConfiguration()){
			dbq.close();
			return false;
		}
		File fdir=new File(CUtil.normalizePath(dataPath+"\\ToPDA"));
		fdir.mkdirs();
		fdir.mkdir();
		fdir=new File(CUtil.normalizePath(dataPath+"\\ToPC"));
		fdir.mkdirs();
		fdir.mkdir();
		syncLogFile=CUtil.normalizePath(dataPath+"\\LogSinc.txt");
		dbq.close();
		return true;
	}
	static boolean loadConfiguration() {
		DbQuery dbq=null;
		boolean b_ret=false;
		dbq= new DbQuery(configDatabase);
		IniFile inifile = new IniFile();
		inifile.load(CUtil.normalizePath(dataPath+"\\KClient.ini"));
		dbMode=2;
		String sMIS_SNT=CUtil.readSetting(dbq,"MIS-SNT",null);
		if(!sMIS_SNT.equals(CDadosCarregados.deviceSerial)){ 
			updateDeviceInfo(dbq);
		}
		configCode=CUtil.readSetting(dbq,"MIS-CBD",null);
		String vDemo=inifile.getValue("KConfig", "DemoMode", CUtil.readSetting(dbq,"DEM",null));
		CDadosCarregados.demoMode=vDemo.equalsIgnoreCase("Y")||vDemo.equalsIgnoreCase("YES");
		if(CDadosCarregados.demoMode){
			terminalLogin.clientCode="3385";
		}
		dbq.close();
		b_ret=true;
		return b_ret;
	}

	public static void releaseResources() {
		if(syncTask!=null){
			syncTask.stop();
			syncTask.cancel();
			syncTask.disconnect();
			syncTask.unregister();
			syncTask.detach();
			syncTask.clear();
			syncTask.reset();
			syncTask.shutdown();
			syncTask.release();
			syncTask.close();
		    syncTask=null;
		}
		if(localDatabase!=null){
			localDatabase.close();
			localDatabase=null;
		}
		if(validationUtil!=null){
			validationUtil.release();
			validationUtil=null;
		}

		if(speechInputReceiver!=null){
			speechInputReceiver.releaseRecognizer();
			speechInputReceiver=null;
		}

		ScannerState scanResult=new ScannerState();
		scanResult.offset = 0;
		scanResult.label = "";
		scanResult.vars = null;
		CMyFormDlg.runPendingAction(scanResult);

		if(bluetoothHelper!=null){
			bluetoothHelper.stopDiscovery();
			bluetoothHelper=null;
		}
		if(secondaryBluetoothHelper!=null){
			secondaryBluetoothHelper=null;
		}
		
		for (int x1=0; x1<K_MAX_PRN_CMDS; x1++) {
			if(libraryHandles[x1]!=0){
				NativeDll.FreeLibrary(libraryHandles[x1]);	
				libraryHandles[x1]=0;
			}
		}
		
		if(sshFtpClient!=null){
			SSHFTPClient.Free();
			sshFtpClient=null;
		}
		if(dataReader!=null){
			dataReader.close();
			dataReader=null;
		}
		appDatabase.close();
		mainDatabase.close();
		appDatabase=null;
		mainDatabase=null;
		appCode="KC40";
		currentForm=null;
		previousForm=null; 
	}
	static String attachDatabase(String nameDB,String fileDB,String encrKey)
	{
		if(nameDB.equals("")){
			return "No database name specified!";
		}
		if(fileDB.equals("")){
			return "No file name specified for database "+"\""+nameDB+"\"!";
		}
		String fileDBr=CUtil.normalizePath(fileDB);
		if(isDatabaseAttached(nameDB)){
			return "A DataBase named \""+nameDB+"\" is already connected!";
		}
		if(CUtil.leftText(encrKey,4).equals("MSS:")){
			String sRet=checkMssDatabase(fileDBr,CUtil.rightFrom(encrKey, 4));
			if(!sRet.equals("")){
				return sRet;
			}
			encrKey=CDadosCarregados.mssDbKey;
		}
		DbQuery dbq = new DbQuery(mainDatabase);
		String command="";
		if(encrKey.equals("")){
			command="Attach Database "+"\""+fileDBr+"\""+" As " + nameDB;
		}else{
			command="Attach Database "+"\""+fileDBr+"\""+" As " + nameDB + " KEY '"+encrKey.replace("'", "''")+"'";
		}
		if(!dbq.execute(command)){
			dbq.close();
			return "Error attaching database \""+nameDB+"\" with file \""+fileDBr+"\"!\r\n"+dbq.error;
		}
		CDadosCarregados.attachedDatabases+=CDadosCarregados.STX+nameDB+String.valueOf('\u0003');
		dbq.close();
		return "";
	}
	static String detachDatabase(String nameDB)
	{
		if(nameDB.equals("")){
			return "No database name specified!";
		}
		if(!isDatabaseAttached(nameDB)){
			return "A DataBase named \""+nameDB+"\" is not connected!";
		}
		DbQuery dbq = new DbQuery(mainDatabase);
		if(!dbq.execute("Detach Database "+nameDB)){
			dbq.close();
			return "Error detaching database \""+nameDB+"\"!\r\n"+dbq.error;
		}
		CDadosCarregados.attachedDatabases=CDadosCarregados.attachedDatabases.replace(CDadosCarregados.STX+nameDB+String.valueOf('\u0003'), "");
		dbq.close();
		return "";
	}
	static boolean isDatabaseAttached(String nameDB)
	{
		return (CDadosCarregados.attachedDatabases.indexOf(CDadosCarregados.STX+nameDB+String.valueOf('\u0003'))>=0);
	}

	/**
	 * Shows a script's error state to the user, if it holds an error.
	 */
	public static void showError(CodeEntry ce){
		if(ce==null || ce.index==0 || currentForm==null){
			return;
		}
		CUtil.showDialogOnUiThread("Error " + ce.index, ce.name, currentForm, currentForm.uiHandler);
	}

	static void setCodeEntry(CodeEntry ce,int ind, String name,String value, int code)
	{
		if(ce==null){
			return;
		}
		ce.index=ind;
		ce.name=name;
		ce.value=value;
		ce.code=code;
	}
	public static void setVariable(CMyFormDlg dlg, TempVars vars, int varindex, String content,
			boolean b_sets_string, boolean newstring, String fromTable) {
		if((dlg==null)&&(vars==null)){
			if(varindex<0 || varindex >= K_DB_FIELDS){
				return;
			}
			StringArrayHolder vDB=new StringArrayHolder(null);
			BoolArrayHolder vDBS=new BoolArrayHolder(null);
			getTableVariables(fromTable,vDB,vDBS);
			if(b_sets_string){
				vDBS.values[varindex]=newstring;
			}
			vDB.values[varindex]=content;
			return;
		}
		if(dlg!=null){
			if(varindex<0 || varindex >= K_MAX_FORM_VARIABLES){
				return;
			}
			if(b_sets_string){
				dlg.flagValues[varindex]=newstring;
			}
			dlg.fieldNames[varindex]=content;
			return;
		}
		if(vars!=null){
			if(varindex<0 || varindex >= K_MAX_FORM_VARIABLES){
				return;
			}
			if(b_sets_string){
				vars.m_variaveisString[varindex]=newstring;
			}
			vars.m_variaveis[varindex]=content;
			return;
		}
	}
	static void setCommMessage(int n_msg, String content)
	{
		if((n_msg>=K_MAX_MSG)||(n_msg<0)){
			return;
		}
		commMessages[n_msg]=content;
	}
	static String checkMssDatabase(String dbFile,String mastePw0)
	{
		DbConnection cad_db = new DbConnection();
		if(!cad_db.open(dbFile,mssDbKey,K_DB_FIELDS,false,false)){
			return "Error connecting to MSS database with file \""+dbFile+"\"!\r\n";
		}
		StringHolder sVal=new StringHolder("");
		DbQuery dbq2 = new DbQuery(cad_db); 
		String status= readMssParameter(dbq2,"PWA",sVal);
		if(!status.equals("")){
			cad_db.close();
			dbq2.close();
			return "Error connecting to MSS database with file \""+dbFile+"\"!\r\n"+dbq2.error;
		}
		cad_db.close();
		if(!sVal.value.equals(mastePw0)){
			return "Error connecting to MSS database! Invalid administrator password!";
		}
		return "";
	}

	static boolean updateDeviceInfo(DbQuery dbq)
	{		
		StringHolder now_date=new StringHolder("");
		StringHolder now_time=new StringHolder("");
		CUtil.fillNowDateTime(now_date,now_time);
		if(!dbq.execute("Select TERVAL From MFTER Where TERPAR='MIS-CBD'")){
			CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
			return false;
		}
		dbq.moveNext();
		if(dbq.isEof()){
			String prevVal= now_date.value+now_time.value;
			String comm="Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-CBD','"+prevVal+"','N')";
			if(!dbq.execute(comm)){
				CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
				return false;
			}
		}
		if(!dbq.execute("Select TERVAL From MFTER Where TERPAR='MIS-SNT'")){
			CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
			return false;
		}
		dbq.moveNext();
		if(dbq.isEof()){ 
			String comm="Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-SNT','"+CUtil.deviceIdentifier("3.0.0")+"','N')";
			if(!dbq.execute(comm)){
				CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
				return false;
			}
			comm="Update MFTER Set TERVAL='"+now_date.value+now_time.value+"' Where TERPAR='MIS-CBD'";
			if(!dbq.execute(comm)){
				CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
				return false;
			}
		}else{
			if(!dbq.readString(0).equals(CUtil.deviceIdentifier("3.0.0"))){
				String comm="Update MFTER Set TERVAL='"+ now_date+now_time
						+"' Where TERPAR='MIS-CBD'";
				if(!dbq.execute(comm)){
					CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
					return false;
				}
				comm="Update MFTER Set TERVAL='"+CUtil.deviceIdentifier("3.0.0")
						+"' Where TERPAR='MIS-SNT'";
				if(!dbq.execute(comm)){
					CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
					return false;
				}
			}
		}
		return true;
	}


	public static int getNavigationBarHeight(Activity activity, int orientation) {
		if ( hasNavigationBar(activity)) { 
			Resources resources = activity.getResources();
	        if(isPhoneLandscape(activity, orientation)){
	            return 0;
	        }
	        int resid = resources.getIdentifier( (orientation == 1 ? 
	        		"navigation_bar_height" : "navigation_bar_height_landscape"), "dimen", "android");
	        if (resid > 0) {
	            return activity.getResources().getDimensionPixelSize(resid);
	        }
	      }
	      return 0;
	    }

	public static int getNavigationBarWidth(Activity activity, int orientation) {
		if ( hasNavigationBar(activity)) { 
			Resources resources = activity.getResources();
	        if ( isPhoneLandscape(activity, orientation) ) {
	            int resid = resources.getIdentifier("navigation_bar_width", "dimen", "android");
	            if (resid > 0) {
	                return activity.getResources().getDimensionPixelSize(resid);
	            }
	        }
	      }
	      return 0;
	    }

	public static boolean hasNavigationBar(Activity activity)
    {
		if (Build.VERSION.SDK_INT >= 17) { 
			  Display d = activity.getWindowManager().getDefaultDisplay();
			  DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			  d.getRealMetrics(realDisplayMetrics);
			  int realHeight = realDisplayMetrics.heightPixels;
			  int realWidth = realDisplayMetrics.widthPixels;
			  DisplayMetrics displayMetrics = new DisplayMetrics();
			  d.getMetrics(displayMetrics);
			  int displayHeight = displayMetrics.heightPixels;
			  int displayWidth = displayMetrics.widthPixels;
			  return (realWidth > displayWidth) || (realHeight > displayHeight);
		}
		boolean bhasMenuKey = false;
		boolean bhasBackKey = false;
		bhasMenuKey=ViewConfiguration.get(activity).hasPermanentMenuKey();		
		bhasBackKey=KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		return !bhasMenuKey && !bhasBackKey; 
    }
    public static boolean isPhoneLandscape(Context context, int orientation) {
      if (orientation != 2){
    	  return false;
      }
      final int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
      return (smallestScreenWidthDp < 600) && (smallestScreenWidthDp != 0);
    }
	public static enum DatabaseType {
		UNDEFINED,
		ODBC,
		OLEDB,
		SQLITE
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		MultiDex.install(this);
	}
}
