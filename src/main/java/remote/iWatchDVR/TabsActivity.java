/*
 * Hosts the app's three swipeable tabs and backs up or restores the saved device list through
 * Google Drive. A TabsAdapter keeps a TabHost strip and a ViewPager in step, and its first built
 * page is kept as the LoginPage whose list is refreshed after a restore. The Drive work is a chain
 * of asynchronous steps. A click connects the client and polls m_bErrOccurred until onConnected
 * clears it, then shows an import/export menu. A choice lists the root folder to find the newest
 * backup file and asks for confirmation. Each step then passes control to the next through result
 * callbacks. m_idFile is shared by every step and tells export whether to update that file or
 * create a new one.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Both the push-notification callbacks (INotification) and the Drive client callbacks are handled
 * by the activity itself, so the client is built with this as its listener.
 */
public class TabsActivity extends FragmentActivity implements INotification, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<DriveFolder.DriveFileResult> {
	/**
	 * This class implements a tabbed view for the different pages of the
	 * application.
	 */
	public static final String TAG = "__TabsActivity__";

	TabsAdapter mTabsAdapter;
	TabHost.TabSpec tabSpecDVR;
	TabHost.TabSpec tabSpecBackupList;
	TabHost.TabSpec tabSpecAoubt;

	ViewPager mViewPager;
	TabHost mTabHost;
	AlertDialog m_waitDialog;

	// This will be set to true if any remote notification is available.
	boolean mHasNotification = false;

    /**
     * Drive id of the backup file in use. CheckFileCallback and AddFileCallback set it. Null means
     * no file is known, so export creates a new file and import reports an error.
     */
    DriveId m_idFile = null;
    /**
     * Text of the last backup read from Drive, in the "||" and "@@" format written by
     * GetExportedDeviceList.
     */
    String m_sGDriveReturnedString = new String();

    /**
     * Title loaded in onCreate. It is used both to find the backup among root-folder children and
     * as the title of a newly created backup.
     */
    String m_sFileName = new String();
    GoogleAccountCredential m_credential;

    GoogleApiClient m_GoogleApiClient;
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 4106;
    /**
     * Starts true and is cleared only by onConnected, so the first click always shows the wait
     * dialog and starts polling.
     */
    boolean m_bErrOccurred = true;

    /**
     * With these values the polling runnable checks the connection at most 6 times, 1000 ms apart,
     * before giving up.
     */
    int m_nConnectFailedThreshold = 6;
    int m_nConnectInterval = 1000;
    /**
     * Countdown for the polling runnable. It is reset to the threshold after every success or
     * timeout so the next click gets the full number of tries.
     */
    int m_nGDriveFailedCounter = m_nConnectFailedThreshold;

    /**
     * Message codes for m_UIhandler. The dialogs are shown from its handleMessage instead of
     * directly from the caller.
     */
    public static final int IMPORT_GDRIVE = 13;
    public static final int EXPORT_GDRIVE = 14;
    public static final int SHOW_GDRIVE_ALERT = 15;
    public static final int EXCEED_DEVICE = 16;
    public static final int EXCEED_GDRIVE_DEVICE = 17;



    /**
     * Created with the activity on the main thread, so the polling runnable it schedules runs
     * there and can touch m_waitDialog safely.
     */
    private Handler m_handler = new Handler();

    /**
     * Turns the message codes into dialogs. IMPORT_GDRIVE and EXPORT_GDRIVE open the confirmation
     * prompts, and SHOW_GDRIVE_ALERT opens the import/export menu.
     */
    private Handler m_UIhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("New Thread", "Proccess Complete.");
            if( msg.what == IMPORT_GDRIVE ) {
                AlertWhenDeviceWantToBeImported();
            } else if( msg.what == EXPORT_GDRIVE ) {
                AlertWhenDeviceWantToBeExported();
            } else if( msg.what == SHOW_GDRIVE_ALERT ) {
                ShowGDriveAlert();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Polls for a connection after onGDriveClicked. Once onConnected has cleared m_bErrOccurred,
     * it asks for the menu and closes the wait dialog. Otherwise it reschedules itself until the
     * counter runs out.
     */
    private Runnable runnableGDrive = new Runnable() {
        public void run() {

            if( !m_bErrOccurred ) {

                Message msg = m_UIhandler.obtainMessage();
                msg.what = SHOW_GDRIVE_ALERT;
                m_UIhandler.sendMessage(msg);

                m_nGDriveFailedCounter = m_nConnectFailedThreshold;
                if( m_waitDialog.isShowing() ) {
                    m_waitDialog.cancel(); }

            } else {

                // Trace with threshold 6: the runs leave 5, 4, 3, 2, 1 and then 0. The sixth run
                // fails the > 0 test, so it closes the dialog and shows the connection error,
                // roughly six seconds after the click.
                m_nGDriveFailedCounter--;
                if( m_nGDriveFailedCounter > 0 ) {
                    m_handler.postDelayed(runnableGDrive, m_nConnectInterval); }
                else {
                    m_nGDriveFailedCounter = m_nConnectFailedThreshold;
                    if( m_waitDialog.isShowing() ) {
                        m_waitDialog.cancel(); }

                    String sFailed = getResources().getString( R.string.connectingerr );
                    Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    /**
     * Retrieves the last created back-up file from Google Drive and read it
     */
    private final ResultCallback<DriveApi.DriveContentsResult> ReadFileCallback
            = new ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {

            final DriveContents driveContents = result.getDriveContents();
            // The file opened in read-only mode by PerformReadFile arrives here. A failed open
            // ends with an error toast, posted to the UI thread because a toast must be shown
            // there.
            if (!result.getStatus().isSuccess()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString( R.string.importerr );
                        Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            }

            // Read contents
            InputStream inputStream = driveContents.getInputStream();

            try {
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader in = new BufferedReader(reader);
                StringBuilder sbEverything = new StringBuilder();
                String line = new String();

                // readLine strips line endings, so each line gets "\n" appended. The text
                // therefore always ends in "\n", which SetImportedDeviceList relies on when
                // splitting.
                while (!(line == null)) {
                    line = in.readLine();
                    if (!(line == null)) {
                        sbEverything.append(line + "\n");
                    }
                }
                // The whole file is read before the device table is touched, so a read error
                // leaves the current list untouched.
                m_sGDriveReturnedString = sbEverything.toString();

                SetImportedDeviceList(m_sGDriveReturnedString);

                in.close();
                reader.close();
                inputStream.close();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString(R.string.importerr);
                        Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("GAPI", e.toString());
                e.printStackTrace();
            } finally {
                try {
                    // Closes the stream again whether or not reading succeeded. Any IOException
                    // from a stream that is already closed is ignored.
                    inputStream.close();
                } catch (IOException e) { }
            }
        }
    };

    /**
     * Handles the result of creating the back-up file on Google Drive
     */
    private final ResultCallback<DriveFolder.DriveFileResult> AddFileCallback =
    new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString( R.string.failedaddinglist );
                        Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            }

            // Keeping the new file's id makes the next export in this session update this file
            // through UpdateFileCallback instead of creating another copy.
            m_idFile = result.getDriveFile().getDriveId();
            Log.i("GAPI", "EXPORT Success File created with ID = " + result.getDriveFile().getDriveId());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String sSuccess = getResources().getString( R.string.successaddinglist );
                    Toast.makeText(TabsActivity.this, sSuccess, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Writes the device list into the back-up file stored on Google Drive
     */
    private final ResultCallback<DriveApi.DriveContentsResult> UpdateFileCallback
             = new ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            final DriveContents driveContents = result.getDriveContents();
            if (!result.getStatus().isSuccess()) {
                // The back-up file cannot be opened: write the list into a new one
                m_idFile = null;
                // ExportToGDrive sees a null m_idFile this time, so exportFileCallbak goes to
                // PerformWriteFile and creates a fresh backup file.
                ExportToGDrive();
                return;
            }

            // Writing and the blocking await on commit run on a new thread, off the thread that
            // delivered this callback.
            new Thread() {
                @Override
                public void run() {

                    // Write the file content
                    OutputStream outputStream = driveContents.getOutputStream();
                    Writer writer = new OutputStreamWriter(outputStream);
                    try {
                        writer.write(GetExportedDeviceList());
                        writer.close();
                    } catch (IOException e) {
                        Log.e("GAPI", e.toString());
                    }

                    // The contents are written and closed before commit, so the whole exported
                    // list is stored as the file's new contents in one step.
                    Status status =
                            driveContents.commit(m_GoogleApiClient, null).await();

                    if( status.getStatus().isSuccess() ) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String sSuccess = getResources().getString( R.string.successupdatelist );
                                Toast.makeText(TabsActivity.this, sSuccess, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String sFailed = getResources().getString( R.string.failedupdatelist );
                                Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }
            }.start();
        }
    };

    /**
     * Receives new, empty DriveContents that only gate the import. The file is actually read
     * through m_idFile in PerformReadFile, and without a known id the import ends with an error
     * toast.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> importFileCallbak = new
            ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {

            if (!result.getStatus().isSuccess()) {
                Log.e("GAPI", "import error");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString( R.string.importerr );
                        Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else {

                final DriveContents driveContents = result.getDriveContents();

                if( m_idFile != null )
                    PerformReadFile(driveContents);
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String sFailed = getResources().getString( R.string.importerr );
                            Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Chooses between updating and creating. A known m_idFile opens that file write-only and hands
     * it to UpdateFileCallback. Otherwise the new contents become a new file in PerformWriteFile.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> exportFileCallbak = new
            ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {

            if (!result.getStatus().isSuccess()) {
                Log.e("GAPI", "export error");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString( R.string.exporterr );
                        Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else {

                final DriveContents driveContents = result.getDriveContents();

                if( m_idFile != null ) {
                    DriveFile file = Drive.DriveApi.getFile(m_GoogleApiClient, m_idFile);
                    file.open(m_GoogleApiClient, DriveFile.MODE_WRITE_ONLY, null)
                            .setResultCallback(UpdateFileCallback);
                }
                else
                    PerformWriteFile(driveContents);
            }
        }
    };

    /**
     * Looks for the latest back-up file in the Google Drive root folder
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> CheckFileCallback = new
            ResultCallback<DriveApi.MetadataBufferResult>() {

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e("GAPI", "Problem while retrieving files");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String sFailed = getResources().getString( R.string.retrieveerr );
                        Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            // Of all root children titled m_sFileName that are valid and not trashed, the one with
            // the latest creation date wins. For example, copies created on days 3, 7 and 5 leave
            // m_idFile at the day-7 copy. If nothing matches, m_idFile keeps its earlier value.
            MetadataBuffer metaResult = result.getMetadataBuffer();
            Date dateCompared = null;

            for (int i = 0; i < metaResult.getCount(); i++) {
                Metadata m = metaResult.get(i);
                Log.i("GAPI", m.getTitle());
                if (m_sFileName.equals(m.getTitle()) && m.isDataValid()
                        && !m.isTrashed()) {
                    if (dateCompared == null) {
                        dateCompared = m.getCreatedDate();
                        m_idFile = m.getDriveId();
                    } else if (dateCompared.before(m.getCreatedDate())) {
                        dateCompared = m.getCreatedDate();
                        m_idFile = m.getDriveId();
                    }
                }
            }

            // The buffer holds Drive resources and is released once the loop is done.
            metaResult.close();
        }
    };
    
    /**
     * Builds the tab strip and pager, adds the three pages in order, and restores the chosen tab
     * and the login page after a configuration change.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        m_sFileName = this.getResources().getString(R.string.gdrivefilename);

        setContentView( R.layout.fragment_tabs_pager );
        
        mTabHost = ( TabHost )findViewById( android.R.id.tabhost );
        mTabHost.setup();

        mViewPager = ( ViewPager )findViewById( R.id.pager );

        mTabsAdapter = new TabsAdapter( this, mTabHost, mViewPager );
        
        String locale = new String();
        locale = this.getResources().getConfiguration().locale.getLanguage();
        // Arabic and Korean get labels written in the code. Every other language takes its labels
        // from string resources.
        if( locale.equals( "ar" ) ) {
            tabSpecDVR = mTabHost.newTabSpec( "dvr" ).setIndicator( "جهاز التسجيل" );
            tabSpecBackupList = mTabHost.newTabSpec( "backup_list" ).setIndicator( "ملفات التسجيلات" );
            tabSpecAoubt = mTabHost.newTabSpec( "about" ).setIndicator( "حول" );
        }
        else if( locale.equals( "ko" ) ) {
            tabSpecDVR = mTabHost.newTabSpec( "dvr" ).setIndicator( "DVR" );
            tabSpecBackupList = mTabHost.newTabSpec( "backup_list" ).setIndicator( "백업영상" );
            tabSpecAoubt = mTabHost.newTabSpec( "about" ).setIndicator( "어플정보" );
        }
        else {
            tabSpecDVR = mTabHost.newTabSpec( "dvr" ).setIndicator( getString( R.string.tabsdvr ) );
            tabSpecBackupList = mTabHost.newTabSpec( "backup_list" ).setIndicator( getString( R.string.tabsbackup ) );
            tabSpecAoubt = mTabHost.newTabSpec( "about" ).setIndicator( getString( R.string.tabsabout ) );
        }
        
        // The order here sets the pager positions: LoginPage at 0, BackupFilesPage at 1 and
        // AboutPage at 2. The restore tag below depends on LoginPage being at position 0.
        mTabsAdapter.addTab( tabSpecDVR, LoginPage.class, null );
        mTabsAdapter.addTab( tabSpecBackupList, BackupFilesPage.class, null );
        mTabsAdapter.addTab( tabSpecAoubt, AboutPage.class, null );

        // On restore, mTabsAdapter is new and its m_LoginPage is null. It is taken from the
        // fragment manager so SetImportedDeviceList can still refresh the list.
        if( savedInstanceState != null) {
            mTabHost.setCurrentTabByTag( savedInstanceState.getString( "tab" ) );
            // The pager gets its restored pages back by this tag and calls no getItem for them.
            mTabsAdapter.m_LoginPage = ( LoginPage )getSupportFragmentManager().findFragmentByTag( "android:switcher:" + R.id.pager + ":0" );
        }
    }

    /**
     * This will exit from the application by sending the
     * application to the home.
     */
    @Override 
    public void onBackPressed() {
        
        Log.i( TAG, "Exit from Tabs activity" );
        
        // The home screen is opened instead of finishing, so Back leaves this activity and its
        // state in place.
        Intent homeIntent = new Intent( Intent.ACTION_MAIN );
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        homeIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( homeIntent );
    }

    /**
     * This is called whenever a new intent is sent via a push notification
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        
        super.onNewIntent( intent );
        setIntent( intent );
        
        // Only a flag is set here. The notification is handled in onResume, once the activity can
        // show dialogs.
        mHasNotification = true;
    }
    
    /**
     * Whenever the activity gets resumed, we should recall any notification
     * by checking the mHasNotification flag.
     */
    @Override
    protected void onResume() {
        
        super.onResume();

        // The flag is cleared before handling, so one notification is confirmed only once per
        // delivery.
        if ( mHasNotification ) {
            
            mHasNotification = false;
            
            onNotificationConfirm( getIntent(), this );
        }
        
    }
    
    /**
     * Clears the pending notification when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        mHasNotification = false;
        // Replacing the intent means a later resume cannot replay the old notification intent.
        setIntent( new Intent() );
    }
    
    /**
     * First, we must inspect all the available notifications and kill them
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending polls and queued dialog messages are removed so none of them runs against a
        // destroyed activity or its dialogs.
        m_handler.removeCallbacks( runnableGDrive );
        m_UIhandler.removeCallbacksAndMessages( null );

        AlertDialog dialog;

        // Dialogs still showing are dismissed so they are not leaked with the destroyed window.
        for( int i = 0; i < mNotifications.size(); i++ ) {

            dialog = mNotifications.get( i );

            if( dialog.isShowing() ) {
                dialog.dismiss();
            }
        }
    }

    /**
     * This is called whenever the application is being active and
     * the system resumes it.
     */
    @Override
    public void onNotificationConfirm( final Intent intent, final Context context ) { 
        BaseNotificationActivity.confirmNotification( this, intent, context );
    }

    /**
     * This is called whether the user Starts (confirms) the notification
     */
    @Override
    public void doNotification( Intent intent ) { 
        BaseNotificationActivity.openNotification( this, intent );
    }

    /**
     * This is the View pager adapter. Used to control the swiping through
     * the screens.
     */
    public static class TabsAdapter extends FragmentPagerAdapter 
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        
        /**
         * mTabs and mTabSpecs are filled together by addTab. mTabs drives the pager's page count
         * and contents, and mTabSpecs is used only to avoid adding the same tag to the TabHost
         * twice.
         */
        private final Context mContext;
        public final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final ArrayList<TabHost.TabSpec> mTabSpecs = new ArrayList<TabHost.TabSpec>();

        // This object is used to control the login page.
        public LoginPage m_LoginPage = null;

        /**
         * The class of the tab
         */
        static final class TabInfo {

            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            /**
             * Constructor
             * @param tag
             * @param clss
             * @param args
             */
            TabInfo( String tag, Class<?> clss, Bundle args ) {

                this.tag = tag;
                this.clss = clss;
                this.args = args;
            }
        }

        /**
         * An empty tab factory only to separate the tabs from the screen.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {

            private final Context mContext;

            /**
             * Constructor
             * @param context
             */
            public DummyTabFactory( Context context ) {

                mContext = context;
            }

            /**
             * Returns an empty, zero-sized view so the TabHost draws only its tab strip and the
             * ViewPager shows the page content.
             */
            @Override
            public View createTabContent( String tag ) {

                View v = new View( mContext );
                v.setMinimumWidth( 0 );
                v.setMinimumHeight( 0 );
                return v;
            }
        }

        /**
         * Constructor
         * @param activity
         * @param tabHost
         * @param pager
         */
        public TabsAdapter( FragmentActivity activity, TabHost tabHost, ViewPager pager ) {

            super( activity.getSupportFragmentManager() );
            mContext = activity;
            mTabHost = tabHost;

            mViewPager = pager;
            // Registering both ways keeps them in step: tapping a tab moves the pager, and swiping
            // the pager selects the tab.
            mTabHost.setOnTabChangedListener( this );

            mViewPager.setAdapter( this );
            mViewPager.setOnPageChangeListener( this );
        }

        /**
         * Add tab
         * @param tabSpec
         * @param clss
         * @param args
         */
        public void addTab( TabHost.TabSpec tabSpec, Class<?> clss, Bundle args ) {
            
            tabSpec.setContent( new DummyTabFactory( mContext ) );
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo( tag, clss, args );
            // The TabInfo is appended even when the spec is skipped below, so getCount counts
            // every call.
            mTabs.add( info );
            
            // Tags are compared with ==, i.e. as object references. A spec whose tag object is
            // already present is not added to the TabHost again.
            if( mTabSpecs.size() != 0 ) {
                Boolean dulicated = false;
                for( int i = 0; i < mTabSpecs.size(); i++ ) {
                    if( tag == mTabSpecs.get( i ).getTag() )
                        dulicated = true;
                }

                if( !dulicated ) {
                    mTabHost.addTab( tabSpec );
                    mTabSpecs.add( tabSpec );
                }
            }
            else {
                mTabSpecs.add( tabSpec );
                mTabHost.addTab( tabSpec );
            }
            // Lets the pager pick up the new count right away.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem( int position ) {

            TabInfo info = mTabs.get( position );
            // The class is created by name with the stored arguments, so each page class needs a
            // public no-argument constructor.
            Fragment fRes = Fragment.instantiate( mContext, info.clss.getName(), info.args );

            try {
                // The first fragment the pager builds is cast to LoginPage. With LoginPage at
                // position 0 that cast succeeds. A different class throws ClassCastException,
                // which is logged, and m_LoginPage stays null so a later build can try again.
                if( m_LoginPage == null ) {
                    m_LoginPage = ( LoginPage )fRes; }
            }
            catch( Exception e ) {
                Log.e( TAG, "null on login page" );
            }
            
           if( fRes == null ) {
               fRes = Fragment.instantiate( mContext, info.clss.getName(), info.args );
           }
            return fRes;
        }

        @Override
        public void onTabChanged( String tabId ) {

            // Tab index and page position match because addTab adds specs and TabInfos in the same
            // order.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem( position );
        }

        @Override
        public void onPageScrolled( int position, float positionOffset,
                int positionOffsetPixels ) { }

        @Override
        public void onPageSelected( int position ) {

              // Unfortunately when TabHost changes the current tab, it kindly
              // also takes care of putting focus on it when not in touch mode.
              // This hack tries to prevent this from pulling focus out of our
              // ViewPager.
              TabWidget widget = mTabHost.getTabWidget();
              // The old focus setting is saved and put back after the switch, so blocking focus
              // affects only this one setCurrentTab call.
              int oldFocusability = widget.getDescendantFocusability();
              widget.setDescendantFocusability( ViewGroup.FOCUS_BLOCK_DESCENDANTS );
              mTabHost.setCurrentTab( position );
              widget.setDescendantFocusability( oldFocusability );
        }

        @Override
        public void onPageScrollStateChanged( int state ) { }
    }   // Tabs Adapter Class

    /**
     * Empty. Every Drive request in this class registers one of the callback fields instead of the
     * activity.
     */
    @Override
    public void onResult(DriveFolder.DriveFileResult driveFileResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Clearing this flag is what runnableGDrive waits for. It is also checked again when a
        // menu item is picked.
        m_bErrOccurred = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure, such as account choice or consent, starts the system resolution
        // screen under RESOLVE_CONNECTION_REQUEST_CODE. Only a failure to launch it marks an error
        // here.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                m_bErrOccurred = true;
            }
        } else {
            // Without a resolution, the Play services error dialog for the code is shown and the
            // error flag stays set, so polling eventually times out.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(),
                this, 0).show();
            Log.e("GDRIVE", Integer.valueOf(connectionResult.getErrorCode()).toString());
            m_bErrOccurred = true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        DoReconnectIfNeeded();
    }

    /**
     * Called from the main thread and from worker threads, so the check and connect run under the
     * activity's lock. It connects when both client and credential exist and either no connection
     * is in progress or the credential's selected account name is empty.
     */
    private void DoReconnectIfNeeded() {
        synchronized( this ) {
            if (m_GoogleApiClient != null && m_credential != null &&
                    (!m_GoogleApiClient.isConnecting() || "".equals(m_credential.getSelectedAccountName()))) {
                m_GoogleApiClient.connect();
            } else {
                Log.e("GAPI", "CANNOT connect");
            }
        }
    }

    // Create a new Drive Api
    private void InitGDrive() {
        try {
            // The client and credential are built only once and reused by later clicks. Only the
            // connect attempt is repeated.
            if( m_GoogleApiClient == null ) {
                m_GoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi( Drive.API )
                    .addScope( Drive.SCOPE_FILE )
                    .addConnectionCallbacks( this )
                    .addOnConnectionFailedListener( this )
                    .build();
            }

            if( m_credential == null ) {
                m_credential = GoogleAccountCredential.usingOAuth2(this,
                    Arrays.asList("https://www.googleapis.com/auth/drive"));
            }

            // Connecting is asynchronous. The result arrives later through onConnected or
            // onConnectionFailed.
            DoReconnectIfNeeded();
        }
        catch( Exception e ) { Log.e("GAPI", "Doesn't have any G_API"); }
    }

    public void onGDriveClicked( View view ) {

        InitGDrive();

        // Until connected, a cancelable wait dialog is shown and runnableGDrive starts polling one
        // interval later. When already connected, the menu opens at once.
        if( m_bErrOccurred ) {

            String sTitle = getResources().getString(R.string.connecting);

            AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
            ProgressBar progressUI = new ProgressBar(this);
            progressUI.setPadding(5, 5, 5, 5);

            loadingPopup.setView(progressUI);
            loadingPopup.setTitle(sTitle);
            loadingPopup.setCancelable(true);
            m_waitDialog = loadingPopup.create();
            m_waitDialog.setCanceledOnTouchOutside(false);
            m_waitDialog.show();

            m_handler.postDelayed( runnableGDrive, m_nConnectInterval );

        } else {
            ShowGDriveAlert();
        }
    }

    /**
     * Shows the Drive menu. Item 0 leads to import and item 1 to export, each after a confirmation
     * prompt.
     */
    private void ShowGDriveAlert() {
        String sGdrive = getResources().getString(R.string.gdrive);
        String sImportGDrive = getResources().getString(R.string.importgdrive);
        String sExportGDrive = getResources().getString(R.string.exportgdrive);
        String sCancel = getResources().getString(R.string.cancel);
        Dialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setTitle( sGdrive )
                .setNegativeButton(sCancel, null)
                .setItems(new String[]{sImportGDrive, sExportGDrive}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The connection is checked again at the moment of choice because it may
                        // have been lost while the menu was open.
                        if( !m_bErrOccurred ) {

                            DoReconnectIfNeeded();
                            // This only starts the folder listing. The confirmation prompt is
                            // queued right after without waiting, and m_idFile changes whenever
                            // CheckFileCallback runs.
                            CheckIsFileExist();

                            if( id == 0 ) {
                                Message msg = m_UIhandler.obtainMessage();
                                msg.what = IMPORT_GDRIVE;
                                m_UIhandler.sendMessage(msg); }
                            else if( id == 1 ) {
                                Message msg = m_UIhandler.obtainMessage();
                                msg.what = EXPORT_GDRIVE;
                                m_UIhandler.sendMessage(msg); }
                        } else {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String sFailed = getResources().getString(R.string.retrieveerr);
                                    Toast.makeText(TabsActivity.this, sFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                })
                .create();

            dlg.show();
    }

    /**
     * Asks the user to confirm, because an import replaces the whole device list. Only OK starts
     * ImportToGDrive.
     */
    private void AlertWhenDeviceWantToBeImported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String sAlert = getResources().getString(R.string.importverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);

        builder.setMessage(sAlert).setCancelable(false)
                .setPositiveButton(sYes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                ImportToGDrive();
                            }
                        }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the user to confirm before ExportToGDrive writes the device list to Drive.
     */
    private void AlertWhenDeviceWantToBeExported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String sAlert = getResources().getString(R.string.exportverification);
        String sYes = getResources().getString(R.string.ok);
        String sNo = getResources().getString(R.string.cancel);

        builder.setMessage(sAlert).setCancelable(false)
                .setPositiveButton(sYes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                ExportToGDrive();
                            }
                        }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists the children of the Drive root folder and passes them to CheckFileCallback to pick the
     * newest backup.
     */
    private void CheckIsFileExist() {
        DoReconnectIfNeeded();
        try {
            // Drive calls made before the client is usable throw here. The exception is caught and
            // shown as a connection error toast instead of crashing.
            DriveFolder folder = Drive.DriveApi
                    .getFolder(m_GoogleApiClient, Drive.DriveApi
                        .getRootFolder(m_GoogleApiClient).getDriveId());

                PendingResult<DriveApi.MetadataBufferResult> result
                        = folder.listChildren(m_GoogleApiClient);

                result.setResultCallback(CheckFileCallback);
        } catch( Exception e1 ) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String sFloatString = getResources().getString( R.string.connecteerr );
                    Toast.makeText(TabsActivity.this, sFloatString, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Opens the file with id m_idFile read-only on a new thread. Reading and the restore are done
     * in ReadFileCallback.
     */
    private void PerformReadFile( final DriveContents driveContents ) {
        new Thread() {

            @Override
            public void run() {

                DoReconnectIfNeeded();

                DriveFile file = Drive.DriveApi.getFile(m_GoogleApiClient, m_idFile);
                file.open(m_GoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                        .setResultCallback(ReadFileCallback);
                return;
            }
        }.start();
    }

    /**
     * Creates a new backup file on a worker thread. The device list is written into the new
     * contents, then they are saved under m_sFileName in the root folder.
     */
    private void PerformWriteFile( final DriveContents driveContents ) {
        new Thread() {
            @Override
            public void run() {

                DoReconnectIfNeeded();

                OutputStream outputStream = driveContents.getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                try {
                    writer.write( GetExportedDeviceList() );
                    writer.close();
                } catch (IOException e) {
                    Log.e( "GAPI", e.toString() );
                }

                // The file is created as starred plain text named m_sFileName, so
                // CheckFileCallback can find it later by title.
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle( m_sFileName )
                    .setMimeType( "text/plain" )
                    .setStarred( true )
                    .build();

                // Create new file
                Drive.DriveApi.getRootFolder(m_GoogleApiClient)
                    .createFile(m_GoogleApiClient, changeSet, driveContents)
                    .setResultCallback(AddFileCallback);
            }
        }.start();
    }

    /**
     * Export entry point. It asks for new contents, and exportFileCallbak then chooses between
     * updating and creating.
     */
    private void ExportToGDrive() {

        Drive.DriveApi.newDriveContents(m_GoogleApiClient)
                .setResultCallback( exportFileCallbak );
    }

    /**
     * Import entry point. It asks for new contents, and importFileCallbak then reads the file
     * known as m_idFile.
     */
    private void ImportToGDrive() {

        Drive.DriveApi.newDriveContents(m_GoogleApiClient)
                .setResultCallback( importFileCallbak );
    }

    public String GetExportedDeviceList() {

        Cursor c = getContentResolver().query( ((RemoteDVRApplication)getApplication()).getURI(),
                null, null, null, null );

        String sReturnVal = new String();
        if( c.moveToFirst() ) {

            do {

                // The field order here must match the indexes used in SetImportedDeviceList, where
                // name is 0 and method is 8.
                sReturnVal = sReturnVal +
                        c.getString( c.getColumnIndex( "name" ) ) + "||" +
                        c.getString(c.getColumnIndex("host")) + "||" +
                        c.getString(c.getColumnIndex("port")) + "||" +
                        c.getString(c.getColumnIndex("user")) + "||" +
                        c.getString(c.getColumnIndex("password")) + "||" +
                        c.getInt(c.getColumnIndex("channel")) + "||" +
                        c.getString(c.getColumnIndex("version")) + "||" +
                        c.getString(c.getColumnIndex("uuid")) + "||" +
                        c.getString(c.getColumnIndex("method")) + "@@";

            } while( c.moveToNext() );
         }
         c.close();

         return sReturnVal;
    }

    /**
     * Replaces the whole device table with the devices in the given text. All current rows are
     * deleted first, then each record is inserted, and the login page list is given a new cursor.
     */
    public void SetImportedDeviceList( String sAllDevices ) {

        int count, dvrID;

        Cursor c = getContentResolver().query( ( ( RemoteDVRApplication )getApplication() ).getURI(),
                null, null, null, null );

        if( c.moveToFirst() ) {

            do {

                dvrID = c.getInt( c.getColumnIndex("_id" ) );
                Uri uri = ContentUris.withAppendedId( ( ( RemoteDVRApplication )getApplication() ).getURI(), dvrID);
                getContentResolver().delete(uri, null, null);

                // The activity result is set to 2 once for each deleted row. It is left unchanged
                // when the table was empty.
                setResult( 2 );

            } while( c.moveToNext() );
        }

        // The text from ReadFileCallback always ends in "@@\n". For two devices the split gives
        // ["A…", "B…", "\n"], so stopping at length - 1 skips only that trailing piece.
        String[] sEachDevice = sAllDevices.split ("@@");

        for( count = 0; count < sEachDevice.length - 1; count++ ) {

            // split drops trailing empty strings, so a record ending in an empty method gives 8
            // pieces, not 9. The length checks below leave any missing trailing fields out of the
            // insert.
            String[] sEachElement = sEachDevice[ count ].split("\\|\\|");
            Uri uri = ( ( RemoteDVRApplication )getApplication() ).getURI();
            ContentValues values = new ContentValues();

            if( sEachElement[ 0 ] != null )
                values.put( "name", sEachElement[ 0 ] );
            if( sEachElement.length > 1 )
                values.put( "host", sEachElement[ 1 ] );
            if( sEachElement.length > 2 )
                values.put( "port", sEachElement[ 2 ] );
            if( sEachElement.length > 3 )
                values.put("user", sEachElement[3]);
            if( sEachElement.length > 4 )
                values.put("password", sEachElement[4]);
            if( sEachElement.length > 5 )
                values.put("channel", sEachElement[5]);
            if( sEachElement.length > 6 )
                values.put("version", sEachElement[6]);
            if( sEachElement.length > 7 )
                values.put("uuid", sEachElement[7]);
            if( sEachElement.length > 8 )
                values.put("method", sEachElement[8]);

            // Every record becomes a new row, and the old _id values are not reused.
            getContentResolver().insert( uri, values );
        }

        String sFloatString = "Updated";
        Toast.makeText( this, sFloatString, Toast.LENGTH_SHORT ).show();

        // The first cursor was used only to delete rows. A fresh query reflects the inserted rows.
        c.close();
        c = getContentResolver().query( ( ( RemoteDVRApplication )getApplication() ).getURI(),
                null, null, null, null );

        // m_LoginPage comes from TabsAdapter.getItem or from the restore in onCreate. It has to be
        // set by now for the visible list to be refreshed.
        mTabsAdapter.m_LoginPage.mAdapter.changeCursor( c );
        mTabsAdapter.m_LoginPage.mAdapter.notifyDataSetChanged();
    }
}
