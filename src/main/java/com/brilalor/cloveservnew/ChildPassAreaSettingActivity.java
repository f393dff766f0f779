/*
 * Shows and edits the pass areas stored on the server for one child, identified by the "idx"
 * extra. loadPassInfo fetches the list and builds one row per area. Ticking a row's alarm box
 * sends the new alert state at once. The buttons open the add screen, select every row, or delete
 * the selected rows. Deletion and batch saving share mListSelChks and mSelNum as a queue and
 * cursor, and each sends one server call at a time, starting the next from the previous call's
 * callback. A successful change resets the "pass_dirty" preference, and a RESULT_OK from a child
 * screen reloads the whole list.
 */
package com.brilalor.cloveservnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.dialog.ConfirmDlg;
import com.brilalor.cloveservnew.listdata.PassAreaData;
import com.brilalor.cloveservnew.utils.Connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles its own toolbar buttons through onClick; each row's widgets get separate anonymous
 * listeners.
 */
public class ChildPassAreaSettingActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Holds one inflated row_passarea view per loaded area, in server order.
	 */
	LinearLayout 			mLayoutData;
	
	String					mName;
	long					mIdx;
	
	/**
	 * Last alarm checkbox the user toggled.
	 */
	CheckBox				mSelCheckBox;
	
	ImageView				mImgClove;
	ImageView				mImgText;
	
	int 					isCLoveChk = 0;
	int 					isTextChk = 0;
	
	int 					tempCLoveChk = 0;
	int 					tempTextChk = 0;

	/**
	 * Parsed areas; each entry is also the tag of its row view.
	 */
	List< PassAreaData >	mListData = new ArrayList< PassAreaData >();
	
	/**
	 * Rows queued for saveData or delSeletedView; mSelNum indexes the next one to send, so both
	 * must be reset before a new chain starts.
	 */
	List< View >			mListSelChks = new ArrayList< View >();
	int						mSelNum = 0;

	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.passareasetting );
        
        setTab( 5 );

		findViewById( R.id.btnPrev ).setOnClickListener( this );
    	findViewById( R.id.btnSave ).setOnClickListener( this );
    	findViewById( R.id.btnAllSelect ).setOnClickListener( this );
    	findViewById( R.id.btnSelDelete ).setOnClickListener( this );
    	findViewById( R.id.btnAdd ).setOnClickListener( this );
    	
    	// Hidden at start; the btnSave branch of onClick can only run if something makes it
    	// visible again.
    	findViewById( R.id.btnSave ).setVisibility( View.GONE );
    	
    	mLayoutData = ( LinearLayout )findViewById( R.id.layoutData );
    	
    	mName = getIntent().getStringExtra( "name" );
    	// Falls back to 0 when the extra is missing.
    	mIdx = getIntent().getLongExtra( "idx", 0 );
    	
		loadPassInfo();
    }
    
    private void loadPassInfo()
    {
    	Log.d( TAG, "ansim.getPassAreaList" );
		// The server method takes the index as an int, so the long is narrowed here.
		Object[] aParams = new Object[]{ (int)mIdx };
    	m_oConnector.execAsyncMethod( "ansim.getPassAreaList", aParams, new Connector.Callback()
		{
			@Override
			public void callFinished( Object oRetVal )
			{
				// Clearing first keeps a reload from onActivityResult from duplicating rows or
				// list entries.
				mLayoutData.removeAllViews();
				mListData.clear();
			
				// The reply is read as an array of maps whose values are all strings and parsed
				// into numbers here.
				Object[] arrayData = ( Object[] )oRetVal;
				LayoutInflater factory = LayoutInflater.from( ChildPassAreaSettingActivity.this );
			
				for( int i = 0; i < arrayData.length; i++ )
				{
					@SuppressWarnings("unchecked")
					Map< String, Object > mapItem = ( Map< String, Object > )arrayData[ i ];

					// A missing key or an unparsable value throws here, and the empty catch drops
					// just that row while the loop goes on.
					try
					{
						PassAreaData data = new PassAreaData();
						data.id = Integer.parseInt( ( String )mapItem.get( "Id" ) );
						data.name = ( String )mapItem.get( "Name" );
						data.range = Integer.parseInt( (String)mapItem.get( "Range" ) );
						data.address = ( String )mapItem.get( "Address" );
						data.isAlert = Integer.parseInt( ( String )mapItem.get( "Isalert" ) );
						data.lat = Float.parseFloat( ( String )mapItem.get( "Lat" ) );
						data.lon = Float.parseFloat( ( String )mapItem.get( "Long" ) );
						
						mListData.add( data );
					
						View row_item = factory.inflate( R.layout.row_passarea, null );
						
						( ( TextView )row_item.findViewById( R.id.txtAlarmName ) ).setText( data.name );
						
						// Only 1 counts as on; any other value shows the box unchecked.
						if( data.isAlert == 1 )
							( ( CheckBox )row_item.findViewById( R.id.chkAlarmSet ) ).setChecked( true );
						else
							( ( CheckBox )row_item.findViewById( R.id.chkAlarmSet ) ).setChecked( false );
						
						// Chain of tags: checkbox to row, and row to PassAreaData (set further
						// down), so the listener can find its area. The box is checked above
						// before this listener is attached, so building the list sends no server
						// calls.
						row_item.findViewById( R.id.chkAlarmSet ).setTag( row_item );
						( ( CheckBox )row_item.findViewById( R.id.chkAlarmSet ) ).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged( final CompoundButton buttonView, boolean isChecked )
							{
								View rowItem = ( View )buttonView.getTag();
								// The reply callback flips this box back when the server answers
								// anything but "0" or the reply cannot be read as a string.
								mSelCheckBox = ( CheckBox )buttonView;
								// Kept so the reply callback can reattach this same listener after
								// detaching it.
								final CompoundButton.OnCheckedChangeListener listener = this;
								
								PassAreaData data = ( PassAreaData )rowItem.getTag();
								
								Log.d( TAG, "ansim.setPassAreaAlert" );
								int isAlert;
								if( isChecked == true )
									isAlert = 1;
								else
									isAlert = 0;

								// For example, ticking the box of area 7 sends {idx, 7, 1}.
								Object[] aParams = new Object[]{ (int)mIdx, data.id, isAlert };
								m_oConnector.execAsyncMethod( "ansim.setPassAreaAlert", aParams, new Connector.Callback()
								{
									@Override
									public void callFinished( Object oRetVal )
									{
										// A revert is not sent back to the server.
										buttonView.setOnCheckedChangeListener( null );
										try
										{
											String strRes = ( String )oRetVal;
											// A null reply throws here and is handled by the
											// catch, which flips the box back as well.
											if( strRes.equals( "0" ) == true )
											{
												SharedPreferences pref = getSharedPreferences( "com.brilalor.cloveservnew", 0 );
												SharedPreferences.Editor edit = pref.edit();
												edit.putInt( "pass_dirty", 0 );
												edit.commit();
											}
											else
												buttonView.setChecked( !buttonView.isChecked() );
										}
										catch( Exception e )
										{
											buttonView.setChecked( ( buttonView.isChecked() == true )?false:true );
										}
										// Reattached so later taps by the user reach the server
										// again.
										buttonView.setOnCheckedChangeListener( listener );
									}
								}, ChildPassAreaSettingActivity.this, true );
							}
						} );
						
						row_item.setTag( data );
						// The name label carries the same data so a tap can pass it to the detail
						// screen.
						row_item.findViewById( R.id.txtAlarmName ).setTag( data );
						row_item.findViewById( R.id.txtAlarmName ).setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								PassAreaData data = ( PassAreaData )v.getTag();
						    	
						    	Intent intent = new Intent( ChildPassAreaSettingActivity.this, ChildPassAreaDetailActivity.class );
						    	intent.putExtra( "data", data );
				    			// Request code 3 is shared with the add screen; onActivityResult
				    			// does not check it, only the result code.
				    			startActivityForResult( intent, 3 );
				    			overridePendingTransition( 0, 0 );
							}
						} );
						
						mLayoutData.addView( row_item );
					}
					catch( Exception e ) {}
				}
			}
		}, ChildPassAreaSettingActivity.this, true );
    }
    
    @Override
    public void onBackPressed()
    {
		// Goes forward to the map screen and finishes, instead of returning to whatever lies below
		// on the back stack.
		Intent intent = new Intent( this, PositionMapActivity.class );
		startActivity( intent );
		overridePendingTransition( 0, 0 );

        finish();
    }

    @Override
    public void onClick( View v )
    {
        if( v.getId() == R.id.btnPrev )
        {
			Intent intent = new Intent( this, PositionMapActivity.class );
			startActivity( intent );
			overridePendingTransition( 0, 0 );

			finish();
        }
        else if( v.getId() == R.id.btnSave )
        {
        	// Queues only rows whose box differs from the alert value loaded from the server. For
        	// example, isAlert 1 with the box now unchecked is queued and saveData sends 0.
        	mListSelChks.clear();
        	mSelNum = 0;
        	for( int i = 0; i < mLayoutData.getChildCount(); i++ )
        	{
        		View rowItem = mLayoutData.getChildAt( i );
        		CheckBox chkSel = ( CheckBox )rowItem.findViewById( R.id.chkAlarmSet );
        		PassAreaData data = ( PassAreaData )rowItem.getTag();
        		
        		boolean chkAlarm = ( data.isAlert == 1 )?true:false;
        		if( chkSel.isChecked() != chkAlarm )
        			mListSelChks.add( rowItem );
        	}
        	
        	saveData();
        }
        else if( v.getId() == R.id.btnAllSelect )
        {
        	// Ticks the separate chkSelect box on each row, not the alarm box; it sends nothing to
        	// the server.
        	for( int i = 0; i < mLayoutData.getChildCount(); i++ )
        	{
        		View rowItem = mLayoutData.getChildAt( i );
        		CheckBox chkSel = ( CheckBox )rowItem.findViewById( R.id.chkSelect );
        		chkSel.setChecked( true );
        	}
        }
        else if( v.getId() == R.id.btnSelDelete )
        {
        	ConfirmDlg dlg = new ConfirmDlg( this, getResources().getString( R.string.confirm_delete ) );
        	dlg.setOnDismissListener( new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss( DialogInterface dialog )
				{
					ConfirmDlg confirmDlg = ( ConfirmDlg )dialog;
					// Rows are deleted only when the dialog's mIsDirty is true at dismissal;
					// otherwise nothing happens.
					if( confirmDlg.mIsDirty == true )
					{
						mListSelChks.clear();
			        	mSelNum = 0;
			        	for( int i = 0; i < mLayoutData.getChildCount(); i++ )
			        	{
			        		View rowItem = mLayoutData.getChildAt( i );
			        		CheckBox chkSel = ( CheckBox )rowItem.findViewById( R.id.chkSelect );
			        		if( chkSel.isChecked() == true )
							{
								mListSelChks.add( rowItem );
							}
			        	}
			        	
			        	// With no rows ticked the queue is empty and delSeletedView sends nothing.
			        	delSeletedView();
					}
				}
			} );
        	
        	dlg.show();
        }
        else if( v.getId() == R.id.btnAdd )
        {
        	Intent intent = new Intent( this, ChildPassAreaMakeActivity.class );
        	intent.putExtra( "idx", mIdx );
			startActivityForResult( intent, 3 );
			overridePendingTransition( 0, 0 );
        }
    }
	
    // Deletes the selected rows one by one; the next request is sent only after the previous one succeeded.
    private void delSeletedView()
    {
    	// Ends when the cursor reaches the queue size. A reply other than "0", or one that fails
    	// to cast, stops the chain, so with three rows and a failure on the second, only the first
    	// is removed.
    	if( mSelNum < mListSelChks.size() )
    	{
    		View rowItem = mListSelChks.get( mSelNum );
    		PassAreaData data = ( PassAreaData )rowItem.getTag();
    		
    		Log.d( TAG, "ansim.deletePassArea" );
			Object[] aParams = new Object[]{ (int)mIdx, data.id };
			m_oConnector.execAsyncMethod( "ansim.deletePassArea", aParams, new Connector.Callback()
    		{
    			@Override
    			public void callFinished( Object oRetVal )
    			{
    				try
    				{
    					String strRes = ( String )oRetVal;
    					if( strRes.equals( "0" ) == true )
    					{
    						// mSelNum has not moved since the request was sent, so this is the row
    						// that was just deleted.
    						View rowItem = mListSelChks.get( mSelNum );
    			    		PassAreaData data = ( PassAreaData )rowItem.getTag();
    	    				mLayoutData.removeView( rowItem );
    	    				// Removes the same object added at load, keeping mListData in step
    	    				// with the rows on screen.
    	    				mListData.remove( data );
    	    				mSelNum++;
    	    				
    	    				delSeletedView();
    					}
    				}
    				catch( Exception e ) {}
    			}
    		}, ChildPassAreaSettingActivity.this, true );
    	}
    }
    
    // Sends the changed alert settings one by one, then clears the dirty flag once all are done.
    private void saveData()
    {
    	// An empty queue skips straight to resetting the dirty flag.
    	if( mSelNum < mListSelChks.size() )
    	{
    		View rowItem = mListSelChks.get( mSelNum );
    		PassAreaData data = ( PassAreaData )rowItem.getTag();
    		
    		int isAlert;
    		// Sends the opposite of the loaded value, which for a queued row matches what its box
    		// now shows.
    		if( data.isAlert == 1 )
    			isAlert = 0;
    		else
    			isAlert = 1;
    		
    		Log.d( TAG, "ansim.setPassAreaAlert" );
			Object[] aParams = new Object[]{ (int)mIdx, data.id, isAlert };
			m_oConnector.execAsyncMethod( "ansim.setPassAreaAlert", aParams, new Connector.Callback()
    		{
    			@Override
    			public void callFinished( Object oRetVal )
    			{
    				try
    				{
    					String strRes = ( String )oRetVal;
    					if( strRes.equals( "0" ) == true )
    					{
    						// The cursor moves only on success; a failure stops the chain and the
    						// dirty flag is not reset.
    						mSelNum++;
    						saveData();
    					}
    				}
    				catch( Exception e ) {}
    			}
    		}, ChildPassAreaSettingActivity.this, true );
    	}
    	else
    	{
    		// Reached only after every queued row has returned "0".
    		SharedPreferences pref = getSharedPreferences( "com.brilalor.cloveservnew", 0 );
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt( "pass_dirty", 0 );
			edit.commit();
    	}
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
    	super.onActivityResult( requestCode, resultCode, intent );
    	// Any other result leaves the list as it is; RESULT_OK from the detail or add screen
    	// triggers a full reload from the server.
    	if( resultCode == RESULT_OK )
    	{
    		SharedPreferences pref = getSharedPreferences( "com.brilalor.cloveservnew", 0 );
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt( "pass_dirty", 0 );
			edit.commit();
			
			loadPassInfo();
    	}
    }
}
