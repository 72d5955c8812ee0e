/*
 * Wraps the device NfcAdapter for one form dialog. enableNfc registers foreground dispatch,
 * onPause and onResume drop and restore it, and disableNfc tears it down. onNfcIntent handles the
 * dispatched intents: it runs script jobs on forms named N_(1) and N_(3), remembers the tag, and,
 * depending on pushMode, writes a pending NDEF message to the tag or locks it. The other public
 * methods act on that remembered tag, identifying it as type 1 Mifare Classic, 2 Mifare Ultralight
 * or 3 ISO15693 and reading or writing raw blocks. They return "" on success or an error text, and
 * they report no connection until enableNfc has succeeded.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Parcelable;

public class NfcController
{
	NfcAdapter		adapter = null;
	private String	target = null;
	private NdefMessage pushMessage = null;
	private int		pushMode = 0; // 0 - none, 1 - push message, 2 - write message to tag, 3 - write message and make tag read-only, 4 - make tag read-only
	private CMyFormDlg	dialog = null;
	/**
	 * Last tag delivered by onNfcIntent; every read, write and immediate publish acts on it until
	 * a later recognised intent replaces it.
	 */
	private Tag		tag = null;
	PendingIntent	pendingIntent = null;
	
	/**
	 * Chooses the byte width of one ISO15693 block from the last three bytes of the held tag's
	 * UID, not from the argument. It falls back to 4 when the UID is null or no pattern matches;
	 * for example, a UID ending 1, 8, -32 gives 8.
	 */
	private int detectBlockSize( NfcV nfcv )
	{
		byte[] t = tag.getId();
		
		if ( t == null )
			return 4;
		if ( ( t[t.length - 1] != -32 ) )
			return 4;
		
		if ( t[t.length - 2] == 8 )
		{
			if ( t[t.length - 3] == 1 )
				return 8;
			if ( ( t[t.length - 3] == 5 ) || ( t[t.length - 3] == -5 ) )
				return 32;
		}
		else if ( t[t.length - 2] == 31 )
		{
			if ( t[t.length - 3] == -96 )
				return 2;
		}
		
		return 4;
	}
	
	private byte[] readIsoBlock( NfcV nfcv, int blockIndex, byte[] uid ) throws Exception
	{
    	// Request layout: two header bytes, the 8-byte UID at offsets 2 to 9, and the low byte of
    	// the block index at offset 10.
    	byte[] buf = new byte[] { 0x20, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, (byte)( blockIndex  & 0xFF ) };
    	System.arraycopy( uid, 0, buf, 2, 8 );
    	byte[] ret = nfcv.transceive( buf );
    	
    	// The first response byte is a status, and any value other than 0 is reported along with
    	// up to two response bytes in hex. A lone status byte yields null.
    	if ( ret.length < 1 )
    		throw new Exception( "Invalid response length received from tag to read command!" );
    	if ( ret[0] != 0 )
    		throw new Exception( "Error received from read command(" + CUtil.toHexChars( CUtil.bytesToLatin1String( ret, Math.min( ret.length, 2 ) ) ) + ")!" );
    	if ( ret.length == 1 )
    		return null;
    	
    	buf = new byte[ret.length - 1];
    	System.arraycopy( ret, 1, buf, 0, ret.length - 1 );
    	return buf;
	}
	
	private void writeIsoBlock( NfcV nfcv, int blockIndex, byte[] data, byte[] uid, int expectedSize ) throws Exception
	{
		// Each request carries exactly one block, so callers must split or pad data to the width
		// chosen by detectBlockSize. Both branches below build the same layout, with data starting
		// at offset 11.
		if ( data.length != expectedSize )
			throw new Exception( "Can only write " + CUtil.intToText( expectedSize ) + " bytes to ISO15693!" );
		
		byte[] buf;
		
		if ( expectedSize == 4 )
		{
			buf = new byte[] { 0x20, 0x21, 0, 0, 0, 0, 0, 0, 0, 0, (byte)( blockIndex  & 0xFF ), 0, 0, 0, 0 };
	    	System.arraycopy( uid, 0, buf, 2, 8 );
	    	System.arraycopy( data, 0, buf, 11, 4 );
		}
		else
		{
			buf = new byte[11 + expectedSize];
			buf[0] = 0x20;
			buf[1] = 0x21;
			System.arraycopy( uid, 0, buf, 2, 8 );
			buf[10] = (byte)( blockIndex & 0xFF );
			System.arraycopy( data, 0, buf, 11, expectedSize );
		}
		
    	byte[] ret = nfcv.transceive( buf );
    	
    	if ( ret.length < 1 )
    		throw new Exception( "Invalid response length received from tag to write command!" );
    	if ( ret[0] != 0 )
    		throw new Exception( "Error received from write command(" + CUtil.toHexChars( CUtil.bytesToLatin1String( ret, Math.min( ret.length, 2 ) ) ) + ")!" );
	}
	
	private void writeNdefToTag( Tag t, NdefMessage data, boolean makeReadOnly )
	{
		// Returns quietly when the tag lacks NDEF support, and every failure below is swallowed;
		// the only sign of success is the N_(4) job.
		Ndef s = Ndef.get( t );
		if ( s == null )
			return;
		
		try
		{
			s.connect();
			
			// The lock capability is checked before writing, so a lock request on a tag that
			// cannot be locked writes nothing.
			if ( ( makeReadOnly ) && ( !s.canMakeReadOnly() ) )
			{
				s.close();
				return;
			}
            if ( data != null )
            	s.writeNdefMessage( data );
            // If locking fails after a successful write, the data stays on the tag but N_(4) does
            // not run.
            if ( ( makeReadOnly ) && ( !s.makeReadOnly() ) )
            {
            	 s.close();
            	return;
            }
			s.close();
			
			CMyFormDlg d = CMyFormDlg.findFormByName( "N_(4)" );
			if ( d != null )
			{
				final CMyFormDlg dialog = d;
				CUtil.runOnUiThread( true, d.uiHandler, new UiAction()
				{
					@Override public void run() { new ScriptCommands( new Handler(), dialog ).runLocalJob( dialog.formId, -2, "N_(4)" ); }
				} );
			}
		}
		catch ( Exception e1 ) {}
	}
	
	public void onNfcIntent( Intent intent )
	{
		Tag localTag;
		// With the wildcard dispatch set up by enableNfc, tags carrying NDEF also arrive as
		// TAG_DISCOVERED, so that action is treated like NDEF_DISCOVERED when messages are
		// attached.
		Parcelable[] p = intent.getParcelableArrayExtra( "android.nfc.extra.NDEF_MESSAGES" );
		int messageCount = ( p != null ? p.length : 0 );
		
		if ( ( intent.getAction().equals( "android.nfc.action.NDEF_DISCOVERED" ) ) || ( ( intent.getAction().equals( "android.nfc.action.TAG_DISCOVERED" ) ) && ( messageCount > 0 ) ) )
		{
			CMyFormDlg d = CMyFormDlg.findFormByName( "N_(1)" );
			if ( d != null )
				new ScriptCommands( new Handler(), d ).runLocalJob( d.formId, -2, "N_(1)" );
			
			// With a non-empty target, each non-null message is stored into target as a char
			// string, and N_(3) runs once per message.
			if ( ( target != null ) && ( !target.equals( "" ) ) )
			{
				d = CMyFormDlg.findFormByName( "N_(3)" );
				if ( ( d != null ) && ( p != null ) )
				{
					for ( int i =0; i < p.length; i++ )
					{
						NdefMessage msg = (NdefMessage)p[i];
						if ( msg != null )
						{
							d.SetTarget( target, CUtil.bytesToCharString( msg.toByteArray() ), true, true, null );
							new ScriptCommands( new Handler(), d ).runLocalJob( d.formId, -2, "N_(3)" );
						}
					}
				}
			}
			
			// The tag is remembered only for these three actions; any other action keeps the
			// previous tag and skips the writes below.
			localTag = (Tag)intent.getParcelableExtra( "android.nfc.extra.TAG" );
			tag = localTag;
		}
		else if ( intent.getAction().equals( "android.nfc.action.TAG_DISCOVERED" ) )
		{
			CMyFormDlg d = CMyFormDlg.findFormByName( "N_(1)" );
			if ( d != null )
				new ScriptCommands( new Handler(), d ).runLocalJob( d.formId, -2, "N_(1)" );
			localTag = (Tag)intent.getParcelableExtra( "android.nfc.extra.TAG" );
			tag = localTag;
		}
		else if ( intent.getAction().equals( "android.nfc.action.TECH_DISCOVERED" ) )
		{
			CMyFormDlg d = CMyFormDlg.findFormByName( "N_(1)" );
			if ( d != null )
				new ScriptCommands( new Handler(), d ).runLocalJob( d.formId, -2, "N_(1)" );
			localTag = (Tag)intent.getParcelableExtra( "android.nfc.extra.TAG" );
			tag = localTag;
		}
		else
			localTag = null;
		
		// Modes 2 to 4 act on each newly seen tag, mode 1 is served by the push callback instead,
		// and mode 0 does nothing.
		if ( localTag != null )
		{
			if ( pushMode == 2 )
				writeNdefToTag( localTag, pushMessage, false );
			else if ( pushMode == 3 )
				writeNdefToTag( localTag, pushMessage, true );
			else if ( pushMode == 4 )
				writeNdefToTag( localTag, null, true );
		}
	}
	
	public String enableNfc( CMyFormDlg d, String t )
	{
		// A null or disabled adapter leaves adapter null, so later calls report no connection.
		adapter = NfcAdapter.getDefaultAdapter( d );
		
		if ( adapter == null )
			return "Failed to initialize nfc device, or no nfc device available!";
		
		if ( !adapter.isEnabled() )
		{
			adapter = null;
			return "NFC is disabled!";
		}
		
		target = t;
		dialog = d;
		
		try
		{
			// SINGLE_TOP sends the tag intent to the running dialog instead of starting a new one,
			// and null filters and tech lists route every tag to it as TAG_DISCOVERED. Any failure
			// here resets adapter to null.
			pendingIntent = PendingIntent.getActivity( d, 0, new Intent( d, d.getClass() ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ), 0 );
			adapter.enableForegroundDispatch( d, pendingIntent, null, null );
			adapter.setNdefPushMessage( null, d );
		}
		catch ( Exception e )
		{
			adapter = null;
			return CUtil.exceptionMessage( e );
		}
		
		return "";
	}
	
	public String disableNfc()
	{
		if ( adapter != null )
		{
			try
			{
				adapter.disableForegroundDispatch( CDadosCarregados.currentForm );
			}
			catch ( Exception ex2 ) {}
			// Runs before adapter is cleared because stopPublish returns early when adapter is
			// null.
			stopPublish();
			adapter = null;
		}
			
		return "";
	}
	
	public void onPause( CMyFormDlg d )
	{
		if ( adapter == null )
			return;
		
		// Foreground dispatch must be released while the activity pauses, so it is rebuilt in
		// onResume. pushMode is kept so onResume can re-arm an active push.
		if ( pendingIntent != null )
		{
			try { adapter.disableForegroundDispatch( dialog ); } catch ( Exception ex2 ) {}
			pendingIntent = null;
		}
		
		try
		{
			adapter.setOnNdefPushCompleteCallback( null, dialog );
			adapter.setNdefPushMessage( null, d );
		}
		catch ( Exception ex2 ) {}
	}
	
	public void onResume( CMyFormDlg d )
	{
		if ( adapter == null )
			return;
		
		CMyFormDlg dlg;
		dialog = d;
		
		try
		{
			pendingIntent = PendingIntent.getActivity( dialog, 0, new Intent( dlg = dialog, dlg.getClass() ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ), 0 );
			adapter.enableForegroundDispatch( dialog, pendingIntent, null, null );
		}
		catch ( Exception e ) {}
		
		try
		{
			// Only push mode 1 needs the adapter re-armed; the other modes work from incoming
			// intents.
			if ( pushMode == 1 )
			{
				adapter.setNdefPushMessage( pushMessage, dialog );
				adapter.setOnNdefPushCompleteCallback( new NfcAdapter.OnNdefPushCompleteCallback()
				{
		            public void onNdefPushComplete( NfcEvent event )
		            {
		        		CMyFormDlg d = CMyFormDlg.findFormByName( "N_(4)" );
		        		if ( d != null )
		        		{
		        			final CMyFormDlg dialog = d;
		        			CUtil.runOnUiThread( true, d.uiHandler, new UiAction()
		        			{
		        				@Override public void run() { new ScriptCommands( new Handler(), dialog ).runLocalJob( dialog.formId, -2, "N_(4)" ); }
		        			} );
		        		}
		            }
		        }, dialog );
			}
		}
		catch ( Exception wl ) {}
	}
	
	public String readTagUid( int type, StringHolder res )
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		if ( tag == null )
			return "No tag present!";
		
		if ( type == 1 )
		{
			// Only checks that the tag supports the requested technology; the result is the tag ID
			// in hex in every case, and res is untouched on error.
			MifareClassic s = MifareClassic.get( tag );
			if ( s == null )
				return "Tag is not Mifare Classic!";
			else
				res.value = CUtil.toHexChars( CUtil.bytesToCharString( tag.getId() ) );
		}
		else if ( type == 2 )
		{
			MifareUltralight s = MifareUltralight.get( tag );
			if ( s == null )
				return "Tag is not Mifare Ultralight!";
			else
				res.value = CUtil.toHexChars( CUtil.bytesToCharString( tag.getId() ) );
		}
		else if ( type == 3 )
		{
			NfcV s = NfcV.get( tag );
			if ( s == null )
				return "Tag is not ISO15693!";
			else
				res.value = CUtil.toHexChars( CUtil.bytesToCharString( tag.getId() ) );
		}
		else
			return "Unknown tag type or tag type is currently not supported by Kalipso!";
		
		return "";
	}
	
	public String detectTagType( IntHolder type )
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		if ( tag == null )
			return "No tag present!";
		
		// Technologies are tested in the tag's own list order, and the first of the three known
		// ones wins.
		for ( String s : tag.getTechList() )
		{
			if ( s.equals( MifareClassic.class.getName() ) )
			{
				type.value = 1;
				return "";
			}
			else if ( s.equals( MifareUltralight.class.getName() ) )
			{
				type.value = 2;
				return "";
			}
			else if ( s.equals( NfcV.class.getName() ) )
			{
				type.value = 3;
				return "";
			}
		}
		
		return "Unknown tag type or tag type is currently not supported by Kalipso!";
	}
	
	public String pushText( String text )
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		
		// Cancels any earlier publish, so pushMode stays 0 if the steps below fail.
		stopPublish();
		
		try
		{
			// The text's bytes are parsed as an encoded NDEF message, and a parse failure returns
			// the exception text. pushMode becomes 1 only after both adapter calls succeed.
			pushMessage = new NdefMessage( CUtil.stringToBytes( text ) );
			adapter.setNdefPushMessage( pushMessage, dialog );
			adapter.setOnNdefPushCompleteCallback( new NfcAdapter.OnNdefPushCompleteCallback()
			{
				public void onNdefPushComplete( NfcEvent event )
				{
					CMyFormDlg d = CMyFormDlg.findFormByName( "N_(4)" );
					if ( d != null )
					{
						final CMyFormDlg dialog = d;
						CUtil.runOnUiThread( true, d.uiHandler, new UiAction()
						{
							@Override public void run() { new ScriptCommands( new Handler(), dialog ).runLocalJob( dialog.formId, -2, "N_(4)" ); }
						} );
					}
				}
            }, dialog );
			pushMode = 1;
		}
		catch ( Exception e )
		{
			return CUtil.exceptionMessage( e );
		}
		
		return "";
	}
	
	public String publishMessage( String text, boolean protect )
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		
		stopPublish();
		
		try
		{
			if ( text != null )
				pushMessage = new NdefMessage( CUtil.stringToBytes( text ) );
			else
				pushMessage = null;
		}
		catch ( Exception e )
		{
			return "Invalid NDef Message!\r\n" + CUtil.exceptionMessage( e );
		}
		
		// Null text with protect only locks tags (mode 4), while null text without protect is
		// rejected and leaves mode 0. A message with protect gives mode 3, otherwise mode 2.
		if ( pushMessage == null )
		{
			if ( !protect )
				return "Invalid Publish State requested!";
			
			pushMode = 4;
		}
		else if ( protect )
			pushMode = 3;
		else
			pushMode = 2;
		
		// A tag already held is written at once; later tags are handled by onNfcIntent.
		if ( tag != null )
			writeNdefToTag( tag, pushMessage, protect );
		
		return "";
	}
	
	/**
	 * blockCount is used up as a byte count: each step takes at most one block's width (16 for
	 * both Mifare types, detectBlockSize for ISO15693). res.value is reset first and keeps
	 * whatever was read before an error.
	 */
	public String readTagData( int type, int block, int blockCount, StringHolder res )
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		if ( tag == null )
			return "No tag present!";
		
		if ( type == 1 )
		{
			MifareClassic s = MifareClassic.get( tag );
			if ( s == null )
				return "Tag is not Mifare Classic!";
			
			res.value = "";

			try
			{
				byte[] b;
				
				s.connect();
				// Tries key A with the default key on the first block and again at the first block
				// of each sector. Failures are ignored, so a block that stays locked makes
				// readBlock throw.
				try { s.authenticateSectorWithKeyA( s.blockToSector( block ), MifareClassic.KEY_DEFAULT ); } catch ( Exception ex ) {}
				
				while ( blockCount > 0 )
				{
					if ( block == s.sectorToBlock( s.blockToSector( block ) ) )
						try { s.authenticateSectorWithKeyA( s.blockToSector( block ), MifareClassic.KEY_DEFAULT ); } catch ( Exception ex ) {}
					b = s.readBlock( block );
					// Example: blockCount 20 from block 4 takes 16 bytes of block 4 and 4 bytes of
					// block 5.
					res.value = res.value + CUtil.bytesToLatin1String( b, Math.min( 16, blockCount ) );
					blockCount -= Math.min( 16, blockCount );
					block ++;
				}
				
				s.close();

				return "";
			}
			catch ( Exception e )
			{
				try { s.close(); } catch ( Exception e1 ) {}
				return CUtil.exceptionMessage( e );
			}
		}
		else if ( type == 2 )
		{
			MifareUltralight s = MifareUltralight.get( tag );
			if ( s == null )
				return "Tag is not Mifare Ultralight!";
			
			res.value = "";

			try
			{
				byte[] b;
				
				s.connect();
				
				while ( blockCount > 0 )
				{
					// readPages returns four 4-byte pages, so block is a page index advanced by 4
					// for every 16 bytes.
					b = s.readPages( block );
					res.value = res.value + CUtil.bytesToLatin1String( b, Math.min( 16, blockCount ) );
					blockCount -= Math.min( 16, blockCount );
					block += 4;
				}
				
				s.close();

				return "";
			}
			catch ( Exception e )
			{
				try { s.close(); } catch ( Exception e1 ) {}
				
				return CUtil.exceptionMessage( e );
			}
		}
		else if ( type == 3 )
		{
			NfcV s = NfcV.get( tag );
			if ( s == null )
				return "Tag is not ISO15693!";
			
			int blockWidth = detectBlockSize( s );
			
			res.value = "";

			try
			{
				byte[] b;
				byte[] uid = tag.getId();
				
				s.connect();
				
				while ( blockCount > 0 )
				{
					b = readIsoBlock( s, block, uid );
					res.value = res.value + CUtil.bytesToLatin1String( b, Math.min( blockWidth, blockCount ) );
					blockCount -= Math.min( blockWidth, blockCount );
					block++;
				}
				
				s.close();

				return "";
			}
			catch ( Exception e )
			{
				try { s.close(); } catch ( Exception e1 ) {}
				return CUtil.exceptionMessage( e );
			}
		}
		else
			return "Unknown tag type or tag type is currently not supported by Kalipso!";
	}
	
	public String stopPublish()
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		
		// Only mode 1 registered anything with the adapter; the other modes are plain state and
		// are cleared by resetting pushMode.
		if ( pushMode == 1 )
		{
			adapter.setOnNdefPushCompleteCallback( null, dialog );
			adapter.setNdefPushMessage( null, dialog );
		}
		
		pushMode = 0;
		pushMessage = null;
		
		return "";
	}
	
	/**
	 * Writes data one block-sized chunk at a time, starting at block. A final chunk shorter than a
	 * block is merged into the block's current contents, so the rest of that block keeps its old
	 * bytes. j counts characters left and k the offset into data. An error stops the loop with
	 * earlier blocks already written.
	 */
	public String writeTagData( int type, int block, String data )
	{
		if ( adapter == null )
			return "Not connected to NFC device!";
		if ( tag == null )
			return "No tag present!";
		
		int i, j, k;
		
		if ( type == 1 )
		{
			MifareClassic s = MifareClassic.get( tag );
			if ( s == null )
				return "Tag is not Mifare Classic!";

			// The block index is kept to an unsigned byte and re-truncated after each increment, so
			// it wraps past 255.
			i = block & 0xFF;
			j = data.length();

			try
			{
				byte[] b;
				k = 0;
				
				s.connect();
				try { s.authenticateSectorWithKeyA( s.blockToSector( block ), MifareClassic.KEY_DEFAULT ); } catch ( Exception ex ) {}
				
				while ( j > 0 )
				{
					if ( i == s.sectorToBlock( s.blockToSector( i ) ) )
						try { s.authenticateSectorWithKeyA( s.blockToSector( i ), MifareClassic.KEY_DEFAULT ); } catch ( Exception ex ) {}
					if ( j < 16 )
					{
						// Example: 20 characters from block 4 write 16 to block 4, then read block
						// 5 and replace only its first 4 bytes.
						b = s.readBlock( i );
						System.arraycopy( CUtil.stringToBytes( CUtil.middleText( data, k, j ) ), 0, b, 0, j );
						k += j;
						j -= j;
					}
					else
					{
						b = CUtil.stringToBytes( CUtil.middleText( data, k, 16 ) );
						k += 16;
						j -= 16;
					}
					
					s.writeBlock( i, b );
					i++;
					i = i & 0xFF;
				}
				
				s.close();
			}
			catch ( Exception e )
			{
				try { s.close(); } catch ( Exception e1 ) {}
				return CUtil.exceptionMessage( e );
			}
		}
		else if ( type == 2 )
		{
			MifareUltralight s = MifareUltralight.get( tag );
			if ( s == null )
				return "Tag is not Mifare Ultralight!";

			i = block & 0xFF;
			j = data.length();

			try
			{
				byte[] b;
				k = 0;
				
				s.connect();
				
				while ( j > 0 )
				{
					if ( j < 4 )
					{
						b = s.readPages( i );
						// readPages gives 16 bytes but writePage takes exactly one 4-byte page, so
						// only the first page is kept.
						b = new byte[] { b[0], b[1], b[2], b[3] };
						System.arraycopy( CUtil.stringToBytes( CUtil.middleText( data, k, j ) ), 0, b, 0, j );
						k += j;
						j -= j;
					}
					else
					{
						b = CUtil.stringToBytes( CUtil.middleText( data, k, 4 ) );
						k += 4;
						j -= 4;
					}
					
					s.writePage( i, b );
					i++;
					i = i & 0xFF;
				}
				
				s.close();
			}
			catch ( Exception e )
			{
				try { s.close(); } catch ( Exception e1 ) {}
				return CUtil.exceptionMessage( e );
			}
		}
		else if ( type == 3 )
		{
			NfcV s = NfcV.get( tag );
			if ( s == null )
				return "Tag is not ISO15693!";
			
			byte[] b;
			// Keeps the index as a signed byte: block 200 becomes -56, which the & 0xFF in the
			// request builders turns back into 200. Incrementing past 127 wraps to -128, which is
			// sent as 128.
			i = (byte)block;
			j = data.length();
			k = 0;
			
			int blockWidth = detectBlockSize( s );
			
			try
			{
				byte[] uid = tag.getId();
				
				s.connect();
				
				while ( j > 0 )
				{
					if ( j < blockWidth )
					{
						// For a partial last block, the existing bytes are read so that
						// writeIsoBlock still gets exactly blockWidth bytes.
						b = readIsoBlock( s, i, uid );
						System.arraycopy( CUtil.stringToBytes( CUtil.middleText( data, k, j ) ), 0, b, 0, j );
						k += j;
						j -= j;
					}
					else
					{
						b = CUtil.stringToBytes( CUtil.middleText( data, k, blockWidth ) );
						k += blockWidth;
						j -= blockWidth;
					}
					
					writeIsoBlock( s, i, b, uid, blockWidth );
					i++;
					i = (byte)i;
				}
				
				s.close();
			}
			catch ( Exception e )
			{
				try { s.close(); } catch ( Exception e1 ) {}
				return CUtil.exceptionMessage( e );
			}
		}
		else
			return "Unknown tag type or tag type is currently not supported by Kalipso!";
		
		
		return "";
	}
}
