package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.EnumMap;
import java.util.Map;

public class CMyFormDlg extends Activity
{
static final String tokenSeparator = CDadosCarregados.fieldSeparator;
static final String cellSep = CDadosCarregados.valueSeparator;

volatile int asyncState;
public int formId;
int statusCount;
int status;
volatile boolean cancelled;

SqlBuilder helper = new SqlBuilder(this);

CMyFormDlg parentForm = null;

viewControlSet controls = null;
String localCmdText = "";
Runnable pendingAction;
volatile Object lock3;
volatile TempVars tempVars;
volatile CodeEntry dataSource;
int activeTab;

String[] fieldNames;

Object lock2;

final Handler uiHandler;

int[] pendingIds;

private final BroadcastReceiver bluetoothReceiver;

int currentIndex;
boolean enabled;
boolean barcodeEnabled;
boolean onReset;

/**
 * Reads thirteen separator-delimited arguments in a fixed order (text, type, bar width, bar
 * height, x, y, ratio, control, file, colour flag, rect width, rect height, target), draws the
 * barcode into a control canvas or an offscreen bitmap, optionally saves that bitmap, and writes
 * the result code to the target.
 */
void drawBarcode(ScannerState b_)
{
String szSaida;
BitmapHolder bitmapHolder = new BitmapHolder(null);

	String tok = getTokenString(b_);
	String sep = tokenSeparator;

	int x;
	int y;

	CMyToken token = new CMyToken(tok, sep);

	String str = token.GetNextToken();
	String a_strFind = CalculaExpressaoStr(str, getVars(b_));
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int a_bcType = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	double barWidth = CUtil.StringToDouble(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	double barheight = CUtil.StringToDouble(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	x = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	y = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	double ratio = CUtil.StringToDouble(str);
	String szCtrlName = token.GetNextToken();
	str = token.GetNextToken();
	str= CalculaExpressaoStr(str, getVars(b_));
	String fileTag = CUtil.normalizePath(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int colorFlag = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int rectW = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int rectH = CUtil.StringToInt(str);
	String targetSpec = token.GetNextToken();

	// A zero bar width would collapse every symbol to nothing, so it falls back to 1; bar height
	// falls back to 3 the same way.
	if(barWidth == 0)
		barWidth = 1;
	
	if(barheight == 0)
		barheight = 3;

	viewControl controlView = null;  

	// The control name is read as CTRL(n). A name that does not resolve stops the action with an
	// error before anything is drawn.
	if(!szCtrlName.equals(""))
	{
		int idx = CUtil.StringToInt(CUtil.extractBetween("CTRL(", szCtrlName, ")"));
		controlView = controls.findItem(idx);
		if(controlView == null)
		{
			CDadosCarregados.reportError(getErrorState(b_), -416, "Draw not found!", "1.1099", b_.offset);
			return;
		}
	}
	else
		if(!(colorFlag == 1 || colorFlag == 2 || colorFlag == 3 || colorFlag == 4) && (!CUtil.rightText(fileTag, 3).equalsIgnoreCase("JPG") && !CUtil.rightText(fileTag, 4).equalsIgnoreCase("JPEG") && 
				!CUtil.rightText(fileTag, 3).equalsIgnoreCase("GIF") && !CUtil.rightText(fileTag, 3).equalsIgnoreCase("PCX") && !CUtil.rightText(fileTag, 3).equalsIgnoreCase("BMP")))
			;
	
	// Type 2, 3, 4 and 5 use their own linear writers. Type 3 always passes a height of 3.0 and
	// ignores the bar height argument.
	if (a_bcType == 2)
	{
		LinearWriterA linearWriterA = new LinearWriterA();
		linearWriterA.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		szSaida = CUtil.intToText(linearWriterA.getResult());
		// The writer is finished only when there is somewhere to send the image, either a control
		// or a file.
		if(controlView != null || !fileTag.equals(""))
			linearWriterA.finish();
	}
	else 
		if (a_bcType == 3)
	{
		LinearWriterB linearWriterB = new LinearWriterB();
		linearWriterB.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, 3.0);
		szSaida = CUtil.intToText(linearWriterB.getResult());
		if(controlView != null || !fileTag.equals(""))
			linearWriterB.finish();
	}
	else 
		if (a_bcType == 4)
	{
		PatternBarcodeWriter pdf417Writer = new PatternBarcodeWriter();
		pdf417Writer.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		szSaida = CUtil.intToText(pdf417Writer.getResult());
		if(controlView != null || !fileTag.equals(""))
			pdf417Writer.finish();
	}
	else 
		if (a_bcType == 5)
	{
		LinearWriterC linearWriterC = new LinearWriterC();
		linearWriterC.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		szSaida = CUtil.intToText(linearWriterC.getResult());
		if(controlView != null || !fileTag.equals(""))
			linearWriterC.finish();
	}
	else 
		if (a_bcType == 6)
	{
		try
		{
			BarcodeFormat barcodeFormat = BarcodeFormat.PDF_417;
			PDF417Writer pdf417Writer = new PDF417Writer();
			// first pass only measures the symbol, second pass encodes it at the scaled size
			BitMatrix tempMatrix = pdf417Writer.encode(a_strFind, barcodeFormat, 0, 0, null);
			int tempWidth = tempMatrix.getWidth();   
			int tempHeight = tempMatrix.getHeight(); 
			// The scale factor truncates toward zero; a 30x20 symbol with barWidth 1.5 asks for
			// 45x30, and any factor below 1 gives a size smaller than the symbol itself.
			int finalWidth = (int)((double)tempWidth * barWidth);
			int finalHeight = (int)((double)tempHeight * barWidth);
			BitMatrix encodedMatrix = pdf417Writer.encode(a_strFind,
				barcodeFormat, finalWidth, finalHeight, null);
			int qrWidth = encodedMatrix.getWidth();
	        int qrHeight = encodedMatrix.getHeight();	        
	        int[] qrPixels = new int[qrWidth * qrHeight];
	        for (int row = 0; row < qrHeight; row++)
	        {
	            final int srcRowStart = row * qrWidth;  
	            for (int col = 0; col < qrWidth; col++)
	            {
	                // Set modules become opaque black and clear modules opaque white, so the
	                // bitmap never carries transparency.
	                qrPixels[srcRowStart + col] = encodedMatrix.get(col, row) ? (0xFF << 24) | 0 : (0xFF << 24) | 0x00FFFFFF;
	            }
	        }
	        final Bitmap generatedQR = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
	        generatedQR.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);   
			if(controlView != null)
			{
		        Rect src = new Rect(0, 0, qrWidth, qrHeight);
		        Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);
				controlView.drawView.canvas.drawBitmap(generatedQR, src, dest, null);
			}
			else
			{
				// The offscreen bitmap keeps the same margin on the right and bottom as the x,y
				// offset on the left and top, and grows to rectW or rectH only when those are
				// larger. With x=10 and a 45-wide symbol the width is 65.
				int reqW = 2*x+qrWidth;
				int reqH = 2*y+qrHeight;
				if(rectW > reqW)
					reqW = rectW;
				if(rectH > reqH)
					reqH = rectH;
				bitmapHolder.bitmap = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888);
				
				
				
				bitmapHolder.bitmap.eraseColor(0xFFFFFFFF);
				Canvas bitmapCanvas = new Canvas(bitmapHolder.bitmap);
				Rect src = new Rect(0, 0, qrWidth, qrHeight);
				Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);				
				bitmapCanvas.drawBitmap(generatedQR, src, dest, null);
			}
	   
		}    
			catch(Exception e)
			{
			}
		szSaida = CUtil.intToText(0);
	}
	else
		if (a_bcType == 7 || a_bcType == 10)
	{
		try
		{
			BarcodeFormat barcodeFormat = BarcodeFormat.DATA_MATRIX;
			DataMatrixWriter pdf417Writer = new DataMatrixWriter();
			
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        	// Type 10 forces a rectangular Data Matrix and type 7 forces a square one; everything
        	// else about the two types is the same.
        	if(a_bcType == 10)
            	hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
            else
            	hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        	
			BitMatrix tempMatrix = pdf417Writer.encode(a_strFind, barcodeFormat, 0, 0, hints);
			int tempWidth = tempMatrix.getWidth();   
			int tempHeight = tempMatrix.getHeight(); 
			int qrWidth = tempWidth;
	        int qrHeight = tempHeight;           
	        int[] qrPixels = new int[qrWidth * qrHeight];
	        for (int row = 0; row < qrHeight; row++)
	        {
	            final int srcRowStart = row * qrWidth;  
	            for (int col = 0; col < qrWidth; col++)
	            {
	                qrPixels[srcRowStart + col] = tempMatrix.get(col, row) ? (0xFF << 24) | 0 : (0xFF << 24) | 0x00FFFFFF;
	            }
	        }
	        final Bitmap generatedQR = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
	        generatedQR.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
			
			// the matrix is encoded at its natural size and scaled while drawing
			if(controlView != null)
			{
				try
				{
			        Rect src = new Rect(0, 0, qrWidth, qrHeight);
			        // Unlike the PDF417 and QR branches, the matrix is left at module size and
			        // stretched by barWidth in the destination rect, so the drawn size is not
			        // limited by the encoder.
			        Rect dest = new Rect(x, y, x + (int)(qrWidth*barWidth), y + (int)(qrHeight*barWidth));
					controlView.drawView.canvas.drawBitmap(generatedQR, src, dest, null);
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				int finalWidth = (int)((double)tempWidth * barWidth);
				int finalHeight = (int)((double)tempHeight * barWidth);  	
				int reqW = 2*x+finalWidth;
				int reqH = 2*y+finalHeight;
				if(rectW > reqW)
					reqW = rectW;
				if(rectH > reqH)
					reqH = rectH;
				bitmapHolder.bitmap = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888);
				bitmapHolder.bitmap.eraseColor(0xFFFFFFFF);
				Canvas bitmapCanvas = new Canvas(bitmapHolder.bitmap);
				Rect src = new Rect(0, 0, qrWidth, qrHeight);
				Rect dest = new Rect(x, y, x + (int)(qrWidth*barWidth), y + (int)(qrHeight*barWidth));
				try
				{
					bitmapCanvas.drawBitmap(generatedQR, src, dest, null);
				}
				catch(Exception e)
				{
				}
			}	   
		}    
			catch(Exception e)
			{
			}
		szSaida = CUtil.intToText(0);
	}
	else
		if (a_bcType == 8)
	{
		try
		{
			BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
			QRCodeWriter pdf417Writer = new QRCodeWriter();
			// first pass only measures the symbol, second pass encodes it at the scaled size
			BitMatrix tempMatrix = pdf417Writer.encode(a_strFind, barcodeFormat, 0, 0, null);
			int tempWidth = tempMatrix.getWidth();   
			int tempHeight = tempMatrix.getHeight(); 
			int finalWidth = (int)((double)tempWidth * barWidth);
			int finalHeight = (int)((double)tempHeight * barWidth);
			BitMatrix encodedMatrix = pdf417Writer.encode(a_strFind,
				barcodeFormat, finalWidth, finalHeight, null);
			int qrWidth = encodedMatrix.getWidth();
	        int qrHeight = encodedMatrix.getHeight();	        
	        int[] qrPixels = new int[qrWidth * qrHeight];
	        for (int row = 0; row < qrHeight; row++)
	        {
	            final int srcRowStart = row * qrWidth;  
	            for (int col = 0; col < qrWidth; col++)
	            {
	                qrPixels[srcRowStart + col] = encodedMatrix.get(col, row) ? (0xFF << 24) | 0 : (0xFF << 24) | 0x00FFFFFF;
	            }
	        }
	        final Bitmap generatedQR = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
	        generatedQR.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);   
			if(controlView != null)
			{
		        Rect src = new Rect(0, 0, qrWidth, qrHeight);
		        Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);
				controlView.drawView.canvas.drawBitmap(generatedQR, src, dest, null);
			}
			else
			{
				int reqW = 2*x+qrWidth;
				int reqH = 2*y+qrHeight;
				if(rectW > reqW)
					reqW = rectW;
				if(rectH > reqH)
					reqH = rectH;
				bitmapHolder.bitmap = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888);
				
				
				
				bitmapHolder.bitmap.eraseColor(0xFFFFFFFF);
				Canvas bitmapCanvas = new Canvas(bitmapHolder.bitmap);
				Rect src = new Rect(0, 0, qrWidth, qrHeight);
				Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);				
				bitmapCanvas.drawBitmap(generatedQR, src, dest, null);
			}
	   
		}    
			catch(Exception e)
		{
		}
		szSaida = CUtil.intToText(0);
	}
	else
		if (a_bcType == 9)
	{
		// left-pad with zeros to exactly 12 digits
		String stemp = "000000000000" + CUtil.leftText(a_strFind, 12);
		a_strFind = CUtil.rightText(stemp, 12);
		Ean13Writer ean13Writer = new Ean13Writer();
		ean13Writer.draw(a_strFind, barWidth, ratio, 0, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		
		szSaida = CUtil.intToText(ean13Writer.getResult());
		if(controlView != null || !fileTag.equals(""))
			ean13Writer.finish();
			
	}
	else
	{
		// Every type not handled above falls through to the generic writer. Type 11 turns on its
		// flag and passes the GS character (0x1D) as the separator.
		GenericWriter ucc128Writer = new GenericWriter();
		ucc128Writer.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, a_bcType == 11, (char)0x1D);
		
		szSaida = CUtil.intToText(ucc128Writer.getResult());
		if(controlView != null || !fileTag.equals(""))
			ucc128Writer.finish();
			
	}
	
	TempVars vars = getVars(b_);
	final viewControl drawControl = controlView;
	// The target is written before the file is saved, so it already holds the result code even
	// when saving later fails and returns early.
	SetTarget(targetSpec, szSaida, true, false, vars);
	if(!fileTag.equals(""))
	{
		// The bitmap stays null when drawing went to a control, so in that case nothing is saved
		// even if a file name was given.
		Bitmap bitmap = (Bitmap)bitmapHolder.bitmap;
		if (bitmap != null)
		{
			try
			{
				CUtil.saveBmpFile(bitmap, fileTag, true, false);
			}
			catch(Exception e)
			{
				CDadosCarregados.reportError(getErrorState(b_), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1100", b_.offset);
				return;
			}
			catch(OutOfMemoryError e)
			{
				CDadosCarregados.reportError(getErrorState(b_), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1826", b_.offset);
				return;
			}
		}
	}
	
	if(drawControl != null)
	{
	    // Invalidation must run on the UI thread; this method runs on a worker that is driving the
	    // script.
	    CUtil.runOnUiThread(true, uiHandler, new UiAction()
	    {
			@Override
			public void execute()
			{
				drawControl.drawView.invalidate();
			}
		});
	}
	
	CDadosCarregados.endAction(getErrorState(b_));
}



/**
 * Opens a keypad activity for a CTRL, VAR, LVAR or TVAR destination and blocks the calling worker
 * thread until the result has been handled.
 */
void startInputActivity(ScannerState b_)
{
int controlIndex;
String text;

	ControlView op;
	EditControl editControl;

	String tok = getTokenString(b_);
	String sep = tokenSeparator;

	CMyToken token = new CMyToken(tok, sep);

	String str = token.GetNextToken();
	int createLayout = CUtil.StringToInt(str); 
	String len = token.GetNextToken();
	String len2 = token.GetNextToken();
	String len3 = token.GetNextToken();
	str = token.GetNextToken();
	String dest = str;
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int pwd = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int caps = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int focus = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int x = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int y = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int negativeFlag = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoStr(str, getVars(b_));
	String initialText = str;
	str = token.GetNextToken();
	str = CalculaExpressaoStr(str, getVars(b_));
	String title = str;
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int multiLine = CUtil.StringToInt(str);
	if (CUtil.leftText(dest, 4).equalsIgnoreCase("CTRL"))
	{
		// Takes the number out of a bracketed destination such as CTRL(12): it skips the prefix
		// and bracket and drops the closing bracket.
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length()-6));
		op = findItemById(controlIndex);
		if ((op != null) && ((op.level == 2)))
		{
			editControl = (EditControl) op;
			text = editControl.getText2();
			// A synced edit control returns at once, without opening the keypad or waiting.
			if(editControl.synced)
				return;
		}
		else
			text = "";
	}
	else
		if (CUtil.leftText(dest, 3).equalsIgnoreCase("VAR"))
	{
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 4, dest.length()-5));
		// VAR indexes accept 0 to 999, and LVAR and TVAR accept 0 to 99. Anything out of range
		// starts the keypad with empty text.
		if ((controlIndex >= 0) && ((controlIndex < 1000)))
			text = getVars(b_).variaveisProject[controlIndex];
		else
			text = "";
	}
	else
		if (CUtil.leftText(dest, 4).equalsIgnoreCase("LVAR"))
	{
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length()-6));
		if ((controlIndex >= 0) && ((controlIndex < 100)))
			text = fieldNames[controlIndex];
		else
			text = "";
	}
	else
		if (CUtil.leftText(dest, 4).equalsIgnoreCase("TVAR"))
	{
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length()-6));
		if ((controlIndex >= 0) && ((controlIndex < 100)))
			text = b_.vars.m_variaveis[controlIndex];
		else
			text = "";
	}
	else
		text = "";
	Intent kbIntent;
	// Layout 2 is numeric, layouts 3, 4 and 5 are date, time and date-time, and every other value
	// gets the alphanumeric keypad.
	if (createLayout == 2)
		kbIntent = new Intent(this, CTeclNum.class);
	else
		if (createLayout == 3 || createLayout == 4 || createLayout == 5)
			kbIntent = new Intent(this, CTeclDateTime.class);
	else 
		kbIntent = new Intent(this, CTeclAlNum.class);
	kbIntent.putExtra("m_kbTranslationOk", CalculaExpressaoStr(CDadosCarregados.kbTranslationOk, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationCancel", CalculaExpressaoStr(CDadosCarregados.kbTranslationCancel, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationSpace", CalculaExpressaoStr(CDadosCarregados.kbTranslationSpace, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationCapsLock", CalculaExpressaoStr(CDadosCarregados.kbTranslationCapsLock, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationShift", CalculaExpressaoStr(CDadosCarregados.kbTranslationShift, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationClear", CalculaExpressaoStr(CDadosCarregados.kbTranslationClear, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationEnter", CalculaExpressaoStr(CDadosCarregados.kbTranslationEnter, getVars(b_)));
	kbIntent.putExtra("m_title", title);
	kbIntent.putExtra("m_type", createLayout);
	kbIntent.putExtra("subProjectPrefix", getCommandText(b_));
	// This must be cleared before the activity starts. The wait loop below ends only when the
	// result handler sets it again.
	cancelled = false;
	
	// These are published for the result handler and cleared after the wait, so only one input can
	// be pending on this form at a time.
	tempVars = getVars(b_);
	dataSource = getErrorState(b_);
	if (createLayout == 2)
	{
		kbIntent.putExtra("m_password", pwd == 1);
		if (len3.equals(""))
		{
			kbIntent.putExtra("m_inteiro", false);
			kbIntent.putExtra("m_maxDecimais", 6);
		}
		else
		{
			str= CalculaExpressaoNum(len3, getVars(b_));
			controlIndex = CUtil.StringToInt(str);
			// A decimals count of 0 means integer entry. With no count given, the keypad allows up
			// to 6 decimals.
			kbIntent.putExtra("m_inteiro", controlIndex == 0);
			kbIntent.putExtra("m_maxDecimais", controlIndex);
		}
		kbIntent.putExtra("m_valor", text);
		double density = (double)x;
		// x and y are percentages and are passed on as fractions, so 50 becomes 0.5.
		kbIntent.putExtra("m_xRatio", density/100.0);
		density = (double)y;
		kbIntent.putExtra("m_yRatio", density/100.0);
		kbIntent.putExtra("m_allowNegative", negativeFlag == 1);
		if(!len.equals(""))
		{
			str= CalculaExpressaoNum(len, getVars(b_));
			kbIntent.putExtra("m_minVal", str);
		}
		else
			kbIntent.putExtra("m_minVal", "");
		if(!len2.equals(""))
		{
			str= CalculaExpressaoNum(len2, getVars(b_));
			kbIntent.putExtra("m_maxVal", str);
		}
		else
			kbIntent.putExtra("m_maxVal", "");
		kbIntent.putExtra("destination", dest);
		kbIntent.putExtra("setFocus", focus);
		kbIntent.putExtra("actionID", b_.offset);
		startActivityForResult(kbIntent, 6);
	}
	else if (createLayout == 3 || createLayout == 4 || createLayout == 5)
	{
		double density = (double)x;
			kbIntent.putExtra("m_xRatio", density/100.0);
		density = (double)y;
			kbIntent.putExtra("m_yRatio", density/100.0);
		kbIntent.putExtra("m_useDate", createLayout == 3 || createLayout == 5);
		kbIntent.putExtra("m_useTime", createLayout == 4 || createLayout == 5);
		if (createLayout == 3)
			kbIntent.putExtra("m_dateVal", CUtil.formatDateWithPattern(text, initialText));
		else if (createLayout == 4)
			kbIntent.putExtra("m_timeVal", CUtil.formatTimePattern(text, initialText));
		else
		{
			// The combined value is split into its first 8 characters as the date and the next 6
			// as the time.
			kbIntent.putExtra("m_dateVal", CUtil.leftText(CUtil.formatFullDateTime(text, initialText),8));
			kbIntent.putExtra("m_timeVal", CUtil.middleText(CUtil.formatFullDateTime(text, initialText),8, 6));
		}
		kbIntent.putExtra("m_mask", initialText);
		kbIntent.putExtra("destination", dest);
		kbIntent.putExtra("setFocus", focus);
		kbIntent.putExtra("actionID", b_.offset);
		startActivityForResult(kbIntent, 7);
	}
	else
	{
		kbIntent.putExtra("m_password", pwd == 1);
	    kbIntent.putExtra("m_multiLine", multiLine == 1);
		// With no maximum length given, the limit is 10000 characters.
		if(len2.equals(""))
			kbIntent.putExtra("m_maxCar", 10000);
		else
		{
			str= CalculaExpressaoNum(len2, getVars(b_));
			kbIntent.putExtra("m_maxCar", CUtil.StringToInt(str));
		}
		kbIntent.putExtra("m_texto", text);
		// Caps mode 1 checks caps lock, mode 3 checks shift, and mode 4 checks both.
		kbIntent.putExtra("m_checkCaps", caps == 1 || caps == 4);
		kbIntent.putExtra("m_checkShift", caps == 3 || caps == 4);
		double density = (double)x;
		kbIntent.putExtra("m_xRatio", density/100.0);
		density = (double)y;
		kbIntent.putExtra("m_yRatio", density/100.0);
		kbIntent.putExtra("destination", dest);
		kbIntent.putExtra("setFocus", focus);
		kbIntent.putExtra("actionID", b_.offset);
		startActivityForResult(kbIntent, 5);
	}
	
	// block until the input activity signals that its result was handled
	while(!cancelled)
	{
		// The wait wakes every second, so the flag is rechecked even if no notify arrives. An
		// interrupt is ignored and the loop keeps waiting.
		synchronized(lock3)
		{
			try
			{
				lock3.wait(1000);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	tempVars = null;
	dataSource = null;
}
}
