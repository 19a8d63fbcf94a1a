/*
 * Signs a player in to Amazon Cognito, keeps one named save dataset in Cognito Sync, and reports
 * the results to the Cocos2d-x native side. Sign-in uses either a Facebook access token or a
 * developer-provider token. One shared instance holds the sync manager, the pending conflicts and
 * the flags, and the public static entry points forward to it. The usual order is
 * static_setPoolAndRegionId, which builds the mobile client and then the sync manager, then a
 * login, then dataset writes and syncs. Results, conflicts and sign-in outcomes reach native code
 * only through the on... helpers, which post to the GL thread. Conflicts stay stored until
 * static_resolveConflicts answers them.
 */
package ie.velnozo.amazon;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.FacebookSignInProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;

import ie.velnozo.util.ConflictListContainer;
import ie.velnozo.util.ConflictPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AmazonCognitoImpl
{
	protected static final String TAG = "AmazonCognitoImpl";
	
	/**
	 * Created when the class loads, so its constructor runs then and posts a native "syncing
	 * disabled" notice before any other call.
	 */
	private static AmazonCognitoImpl	sharedInstance	= new AmazonCognitoImpl();
	
	/**
	 * Used only when building the CognitoSyncManager; the mobile client's region comes separately
	 * from static_setPoolAndRegionId.
	 */
	private static final Regions	sRegion	= Regions.US_EAST_1;
	/**
	 * Read on every openOrCreateDataset, so a new name set through static_setRemoteDatasetName
	 * takes effect on the next dataset access, with no re-initialisation.
	 */
	private String	mDataSetName	= "remote_save";
	
	/**
	 * Filled by CognitoSyncCallback.onConflict, then consumed and set back to null by
	 * instance_resolveConflicts; both stay null when no conflict is pending.
	 */
	public Dataset	mConflictedDataset		= null;
	public List<SyncConflict>	mCurrentSyncConflicts	= null;
	
    private CognitoSyncManager      mSyncManager        = null;
	/**
	 * Acts as the gate for writes and syncs: writes are skipped while it is false, and a sync only
	 * starts when it is true.
	 */
	private boolean					mSyncingEnabled     = false;
	private boolean					mInitialised        = false;
	private boolean					mMergeInProgress    = false;
    /**
     * Set only by getDefaultDataset once a dataset has been opened; instance_writeDataset refuses
     * to write until then, and clearing credentials resets it.
     */
    private boolean                  mHasReadYet         = false;

	/**
	 * Goes through instance_setSyncingEnabled so that native code gets the same false state as the
	 * Java field.
	 */
	private AmazonCognitoImpl()
	{
		instance_setSyncingEnabled( false );
	}
	
	/**
	 * Returns null rather than throwing when the mobile client or its identity manager cannot be
	 * obtained; any exception is logged and swallowed.
	 */
	public static CognitoCachingCredentialsProvider getCredentialsProvider()
	{
		CognitoCachingCredentialsProvider credentialsProvider = null;
		
		try
		{
			IdentityManager identityManager = AmazonCognitoImpl.getDefaultMobileClient().getIdentityManager();
			if ( identityManager != null )
            {
				credentialsProvider = identityManager.getCredentialsProvider();
            }
		}
		catch ( Exception e )
		{
			Log.d( TAG, "getCredentialsProvider, exception - " + e.toString() );
		}
		
		return credentialsProvider;
	}
	
	/**
	 * Builds the sync manager lazily and returns null when the manager or a credentials provider
	 * is unavailable. Callers such as instance_synchronizeDataset then fail on the null, and their
	 * catch blocks handle that.
	 */
	private Dataset getDefaultDataset()
	{
		Dataset defaultDataset = null;

        try
        {
            if ( mSyncManager == null )
            {
                instance_initialiseSyncManager();
            }

            // Checks the credentials provider again because the sync manager may have been built
            // before sign-in and the provider can disappear after credentials are cleared.
            if ( mSyncManager != null && getCredentialsProvider() != null )
            {
                defaultDataset = mSyncManager.openOrCreateDataset( mDataSetName );
                mHasReadYet = true;
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "getDefaultDataset, exception: " + e.toString() );
        }

        return defaultDataset;
	}
	
	/**
	 * Lazily creates the SDK's default client through the shared instance. This is how a cleared
	 * client, set to null by instance_clearCredentials, gets rebuilt on the next access.
	 */
	public static AWSMobileClient getDefaultMobileClient()
	{
		AWSMobileClient mobileClient = null;
		
		try
		{
			if ( AWSMobileClient.defaultMobileClient() == null )
			{
				sharedInstance.instance_initialiseMobileClient();
			}
			
			mobileClient = AWSMobileClient.defaultMobileClient();
		}
		catch ( Exception e )
		{
			Log.d( TAG, "getCredentialsProvider, exception - " + e.toString() );
		}
		
		return mobileClient;
	}
	
	/**
	 * The order matters. Signing out comes first while the client still exists, then the client is
	 * dropped so the next access builds a fresh one, then native code is told. The sync manager is
	 * nulled so that getDefaultDataset recreates it with the new credentials. The dataset name is
	 * kept.
	 */
	private void instance_clearCredentials()
	{
		try
		{
			IdentityManager identityManager = AmazonCognitoImpl.getDefaultMobileClient().getIdentityManager();
			
			if ( identityManager != null )
            {
				identityManager.signOut();
            }
			
			AWSMobileClient.setDefaultMobileClient( null );
			
			onCognitoCredentialsCleared();
			
			mSyncManager = null;
			mSyncingEnabled = false;
			mInitialised = false;
			mMergeInProgress = false;
            mHasReadYet = false;
		}
		catch ( Exception e )
		{
			Log.d( TAG, "static_clearCredentials, exception - " + e.toString() );
		}
	}
	
	/**
	 * Needs the pool and region ids set beforehand, as static_setPoolAndRegionId does. If the
	 * identity manager is null, the exception is logged and mInitialised stays false.
	 */
	private void instance_initialiseMobileClient()
	{
		try
		{
			AWSMobileClient.initializeMobileClientIfNecessary( Cocos2dxHelper.getContext() );
			IdentityManager identityManager = AmazonCognitoImpl.getDefaultMobileClient().getIdentityManager(); 
			// Every sign-in through this identity manager reports to SignInResultsHandler, which
			// tells native code about the outcome.
			identityManager.setResultsHandler( new SignInResultsHandler() );
			
			mInitialised = true;
		}
		catch ( Exception e )
		{
			Log.d( TAG, "Exception - " + e.toString() );
		}
	}
	
	/**
	 * Does nothing once a manager exists, so calling it again is harmless. The manager captures
	 * whatever credentials provider exists at that moment, possibly null.
	 */
	private void instance_initialiseSyncManager()
    {
        if ( mSyncManager == null )
        {
            try
            {
                Context context = Cocos2dxHelper.getContext();
                mSyncManager = new CognitoSyncManager( context, sRegion, getCredentialsProvider() );
            }
            catch (Exception e)
            {
                Log.d( TAG, "instance_initialiseSyncManager, exception - " + e.toString() );
            }
        }
	}
	
	/**
	 * Always returns a container. It stays empty when no dataset can be opened or reading fails,
	 * so the caller cannot tell "empty" from "unavailable".
	 */
	private DatasetContainer instance_queryDataset()
	{
		DatasetContainer container = new DatasetContainer();

        try
        {
            Dataset dataset = getDefaultDataset();

            if (dataset != null)
            {
                HashMap<String, String> contentsMap = (HashMap<String, String>)dataset.getAll();

                if (contentsMap != null)
                {
                    container.setContentsMap(contentsMap);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "instance_queryDataset, exception - " + e.toString());
        }
		
		return container;
	}

	/**
	 * conflictId and resolvedValue are parallel arrays. Example: ids {"a","b"} with values
	 * {"1","2"}: each id is matched against the local key of the stored conflicts, the first match
	 * is resolved with its value, and ids with no match are dropped without error.
	 */
	private void	instance_resolveConflicts( String[] conflictId, String[] resolvedValue )
	{
		try
		{
			List<Record> records = new ArrayList<Record>();

			// The loop count comes from resolvedValue, so conflictId must have at least that many
			// entries. A shorter array throws, the exception is logged, and the pending conflicts
			// are kept.
			int numConflicts = resolvedValue.length;

			for ( int i = 0; i < numConflicts; ++i )
			{
				Log.d( TAG, "Resolving Conflict with Id: " + conflictId[i] );

				for ( int j = 0; j < mCurrentSyncConflicts.size(); ++j )
				{
					SyncConflict match = mCurrentSyncConflicts.get( j );
					Record localRecord = match.getLocalRecord();
					String	key = localRecord.getKey();
					
					if ( key.equals( conflictId[i] ) )
					{
						String res = resolvedValue[i];

						Log.d( TAG, "found matching id: " + key + ", resolved value is: " + res );

						records.add( match.resolveWithValue( res ) );
						break;
					}
				}
			}

			Log.d( TAG, "Resolved All" );
			
			// Calling this with no stored conflicts throws before this point on the null list, so
			// nothing is resolved and the exception is only logged.
			mConflictedDataset.resolve( records );
			mConflictedDataset = null;
			mCurrentSyncConflicts = null;
		}
		catch ( Exception e )
		{
			Log.e( TAG, "instance_writeDataset, exception: " + e.toString() );
		}
	}

	private void instance_setRemoteDatasetName(String name)
	{
		mDataSetName = name;
	}

	/**
	 * Keeps the Java gate and the native copy in step. The native copy is updated asynchronously
	 * on the GL thread.
	 */
	private void instance_setSyncingEnabled(boolean enabled)
	{
		mSyncingEnabled = enabled;
		setSyncingEnabled( enabled );
	}
	
	/**
	 * cognitoId is only logged by the static wrapper. The write happens only if an earlier call
	 * has already opened the dataset, because of the mHasReadYet check. The sync then opens the
	 * dataset itself.
	 */
	private void instance_syncSaveFileOnLogin( String cognitoId, DatasetContainer saveFileContainer )
	{
		try
		{
			instance_setSyncingEnabled( true );
			instance_initialiseSyncManager();
			instance_writeDataset( saveFileContainer );
			instance_synchronizeDataset();
		}
		catch ( Exception e )
		{
			Log.d( TAG, "instance_syncSaveFileOnLogin, exception - " + e.toString() );
		}
	}
	
	/**
	 * Forces the gate open before syncing, so a sync starts even while an earlier sync's callback
	 * has not yet arrived.
	 */
	private void instance_syncSaveFileRemotely()
	{
		try
		{
			instance_setSyncingEnabled( true );
			instance_synchronizeDataset();
		}
		catch ( Exception e )
		{
			Log.d( TAG, "instance_synchronizeDataset, exception - " + e.toString() );
		}
	}
	
	/**
	 * Syncs are one at a time: mSyncingEnabled is cleared here before synchronize starts and set
	 * again in CognitoSyncCallback onSuccess or onFailure, or below when the sync cannot start, so
	 * a call made while a sync is in flight returns at once and is not queued.
	 */
	private void instance_synchronizeDataset()
	{
		try
		{
			if ( mSyncingEnabled == false )
            {
				return;
            }
			
			instance_setSyncingEnabled( false );
			
			Dataset dataset = getDefaultDataset();
			
			// A null dataset throws here. The catch below then reopens the gate so that a later
			// call can retry.
			Map<String, String> contentsMap = dataset.getAll();
			Log.d( TAG, "instance_synchronizeDataset, contents before syncing: " + contentsMap.toString() );
			
			dataset.synchronize( new CognitoSyncCallback() );
		}
		catch ( Exception e )
		{
			Log.d( TAG, "instance_synchronizeDataset, exception - " + e.toString() );
			instance_setSyncingEnabled( true );
		}
	}
	
	/**
	 * Copies every entry into the local dataset with put. Only the following synchronize pushes
	 * them to the server.
	 */
	private void instance_writeDataset( DatasetContainer container )
	{
		try
		{
			// While a sync is in flight the gate is closed, so writes made then are silently
			// skipped rather than queued.
			if ( mSyncingEnabled == false )
            {
				return;
            }
			
            // Prevents a write from going out before the dataset has been opened at least once in
            // this session.
            if ( mHasReadYet == false )
            {
                return;
            }

			Dataset dataset = getDefaultDataset();
			
			Map<String, String> contentsMap = container.getContentsMap();
			
			Iterator<Map.Entry<String, String>> it = contentsMap.entrySet().iterator();
		    while ( it.hasNext() )
		    {
		        Map.Entry<String, String> pair = it.next();
		        
		        String key = pair.getKey();
		        Object val = pair.getValue();
		        String strVal;

		        if ( val instanceof String )
                {
                    strVal = (String)val;
                }
		        else
                {
                    // The exception is caught below, and entries already put before the bad one
                    // stay in the dataset.
                    throw new IllegalStateException( "Expecting String as entry value" );
                }

		        dataset.put( key, strVal );
		    }
		    
			Log.d( TAG, "instance_writeDataset, contents: " + dataset.getAll().toString() );
		}
		catch ( Exception e )
		{
			Log.e( TAG, "instance_writeDataset, exception: " + e.toString() );
		}
	}
	
	/**
	 * Reports every outcome of a sync of the default dataset. onSuccess and onFailure reopen the
	 * gate that instance_synchronizeDataset closed.
	 */
	private class CognitoSyncCallback implements Dataset.SyncCallback
	{
		/**
		 * Each conflict becomes a ConflictPayload with its key, both values and both
		 * device-modified times, and these go to native code as one list. The conflict objects
		 * themselves are kept so that instance_resolveConflicts can build the final records from
		 * them.
		 */
		@Override
		public boolean onConflict( Dataset conflictedDataset,
								   List<SyncConflict> currentSyncConflicts )
		{
			try
			{
				Log.i( TAG, "conflict: " + currentSyncConflicts );
				
				ConflictListContainer conflictContainer = new ConflictListContainer();
				List<Record> remoteRecords = new ArrayList<Record>();

				for ( SyncConflict conflictedRecord : currentSyncConflicts )
				{
					remoteRecords.add( conflictedRecord.resolveWithRemoteRecord() );
					Log.i( TAG, String.format( "remote: %s; local: %s",
											   conflictedRecord.getRemoteRecord(),
											   conflictedRecord.getLocalRecord() ) );
					
					Record local = conflictedRecord.getLocalRecord();
					Record remote = conflictedRecord.getRemoteRecord();
					
					// Milliseconds are divided by 1000 and cast to int, so the payload carries
					// whole seconds and drops the remainder; for example, 1500 ms becomes 1.
					int localSeconds = (int)( local.getDeviceLastModifiedDate().getTime() / 1000 );
					int remoteSeconds = (int)( remote.getDeviceLastModifiedDate().getTime() / 1000 );
					
					ConflictPayload payload = new ConflictPayload( false,
																   localSeconds,
																   remoteSeconds,
																   local.getKey(),
																   local.getValue(),
																   remote.getValue() );

					conflictContainer.addConflict( payload );
				}
				
				// This sync takes the remote values, so the values chosen later carry the remote sync
				// counts and the next sync stores them (left unresolved, the SDK pushes the stale local
				// values, fails, and the next sync overwrites the chosen ones with the remote).
				conflictedDataset.resolve( remoteRecords );

				// Keep the conflicts until the native side answers through static_resolveConflicts
				AmazonCognitoImpl.sharedInstance.mConflictedDataset = conflictedDataset;
				AmazonCognitoImpl.sharedInstance.mCurrentSyncConflicts = currentSyncConflicts;
				
				onConflictToHandle( conflictContainer );
			}
			catch ( Exception e )
			{
				Log.d( TAG, "CognitoSyncCallback::onConflict, exception - " + e.toString() );
			}
			
			// Returns true even when building the payloads threw, so the sync is not stopped by
			// the callback.
			return true;
		}
		
		/**
		 * Only logs. Returning true lets the SDK continue with the deletion.
		 */
		@Override
		public boolean onDatasetDeleted( Dataset dataset, String datasetName )
		{
			Log.i( TAG, "delete: " + datasetName );
			return true;
		}
		
		/**
		 * For each reported name, the named dataset is pulled from the server, then each of its
		 * entries goes into the default dataset.
		 * A missing key is copied as it is. An existing key keeps the lexicographically greater
		 * string, so "9" beats "10". The named dataset is then deleted, and once that deletion
		 * syncs, a new sync of the default dataset is started.
		 */
		@Override
		public boolean onDatasetsMerged(final Dataset dataset, List<String> datasetNames)
		{
			Log.i( TAG, "merge: " + dataset.getDatasetMetadata().getDatasetName() );

			Dataset defaultDataset = getDefaultDataset();

			for( int i = 0; i < datasetNames.size(); i++ )
			{
				String name = datasetNames.get( i );
				Log.i( TAG, "merging dataset: " + name );
				
				Dataset mergedDataset = mSyncManager.openOrCreateDataset( name );

				// pull the merged dataset's records from the server before merging them
				final CountDownLatch pulled = new CountDownLatch( 1 );
				// This inner callback's onSuccess and onFailure both count down, so the await
				// below is released whether the pull succeeds or fails. On failure, the merge
				// proceeds with whatever is stored locally.
				mergedDataset.synchronize( new Dataset.SyncCallback() {
					
					@Override
					public void onSuccess(Dataset dataset, List<Record> recordAsList)
					{
						pulled.countDown();
					}
					
					@Override
					public boolean onConflict(Dataset dataset, List<SyncConflict> list)
					{
						return false;
					}
					
					@Override
					public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
						return false;
					}
					
					@Override
					public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
						return true;
					}
					
					@Override
					public void onFailure(DataStorageException dse) {
						Log.e( "Merge", "pulling merged dataset failed", dse );
						pulled.countDown();
					}
				});
				try
				{
					// Blocks the SDK callback thread until the pull finishes, so the merge below
					// sees the pulled records.
					pulled.await();
				}
				catch ( InterruptedException e )
				{
					// An interrupt stops the merge of the remaining names, and false is returned
					// to the SDK.
					return false;
				}

				Map<String,String> mergedMap = mergedDataset.getAll();
				Set<Map.Entry<String, String>> merge = mergedMap.entrySet();

				// Apply logic to copy over records
				for( Map.Entry<String, String> record : merge )
				{
					String localValue;
					String key = record.getKey();
					String mergedValue = record.getValue();
					
					localValue = defaultDataset.get( key );
					
					// Ties keep the local value because the comparison below uses >= 0; for
					// example, "5" against "5" keeps the local "5".
					if ( localValue == null )
					{
						// this key isn't currently present in the local dataset
						// so just store the merged value
						defaultDataset.put( key, mergedValue );
						Log.i( TAG, "putting value: " + mergedValue );
						continue;
					}
					
					// keep whichever of the two values compares greater
					String resolvedValue = ( localValue.compareTo( mergedValue ) >= 0 ) ? localValue : mergedValue;

					Log.i( TAG, "local value: " + localValue + ", mergedValue: " + mergedValue + ", resolvedValue: " + resolvedValue );
					defaultDataset.put( key, resolvedValue );
				}

				// do delete
				mergedDataset.delete();
				// Only after this deletion syncs does static_synchronizeDataset run. That sync
				// obeys the gate, so it does nothing while the outer sync still holds the gate
				// closed.
				mergedDataset.synchronize( new Dataset.SyncCallback() {
					
					@Override
					public void onSuccess(Dataset dataset, List<Record> recordAsList)
					{
						Log.i( "Merge", "merged dataset deleted" );
						
						static_synchronizeDataset();
					}
					
					@Override
					public boolean onConflict(Dataset dataset, List<SyncConflict> list)
					{
						Log.e( "Merge", "Unhandled onConflict" );
						return false;
					}
					
					@Override
					public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
						Log.e( "Merge", "Unhandled onDatasetMerged" );
						return false;
					}
					
					@Override
					public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
						Log.e( "Merge", "Unhandled onDatasetDeleted" );
						return false;
					}
					
					@Override
					public void onFailure(DataStorageException dse) {
						dse.printStackTrace();
						Log.e( "Merge", "Exception" );
					}
				});
			}
			return true;
		}
		
		/**
		 * Reopens the gate before notifying native code, so a retry from the failure handler can
		 * start a new sync.
		 */
		@Override
		public void onFailure( DataStorageException dse )
		{
			try
			{
				Log.i( TAG, "failure: ", dse );
				instance_setSyncingEnabled( true );
				onSaveFileSyncFailed();
			}
			catch ( Exception e )
			{
				Log.d( TAG, "CognitoSyncCallback::onFailure, exception - " + e.toString() );
			}
		}
		
		/**
		 * Reports the contents of the default dataset as opened by getDefaultDataset, not those of
		 * the dataset passed in. The passed dataset is only logged.
		 */
		@Override
		public void onSuccess( Dataset dataset,
							   List<Record> updatedRecords )
		{
			try
			{
				Log.i( TAG, "CognitoSyncCallback::onSuccess" );
				
				Dataset defaultDataset = getDefaultDataset();
            
				HashMap<String, String> contentsMap = (HashMap<String, String>)defaultDataset.getAll();
				
				DatasetContainer container = new DatasetContainer();
				container.setContentsMap( contentsMap );

				Map<String, String> syncedContents = dataset.getAll();
				Log.i( TAG, "Synced data remote: " + syncedContents.toString() );
				
				// The gate is reopened before the native notice is posted, so native code reacting
				// to the notice can write or sync straight away.
				instance_setSyncingEnabled( true );
				
				onSaveFileSynced( container );
			}
			catch ( Exception e )
			{
				Log.d( TAG, "CognitoSyncCallback::onSuccess, exception - " + e.toString() );
			}
		}
	}
	
	/**
	 * Uses the static setSyncingEnabled, which updates only the native copy. The Java gate
	 * mSyncingEnabled is left unchanged by sign-in results.
	 */
	private class SignInResultsHandler implements IdentityManager.SignInResultsHandler
	{
		@Override
		public void onCancel( IdentityProvider provider )
		{
			try
			{
				Log.d( TAG, String.format( "User sign-in with %s canceled.", provider.getDisplayName() ) );
				setSyncingEnabled( false );

				onCognitoAuthenticationStatusChanged( false );
			}
			catch ( Exception e )
			{
				Log.d( TAG, "SignInResultsHandler::onCancel, exception - " + e.toString() );
			}
		}
		
		@Override
		public void onError( IdentityProvider provider, Exception ex )
		{
			try
			{
				Log.e( TAG, String.format( "User Sign-in failed for %s : %s", provider.getDisplayName(), ex.getMessage() ), ex );
				setSyncingEnabled( false );

				onCognitoAuthenticationStatusChanged( false );
			}
			catch ( Exception e )
			{
				Log.d( TAG, "SignInResultsHandler::onError, exception - " + e.toString() );
			}
		}
		
		@Override
		public void onSuccess( IdentityProvider provider )
		{
			try
			{
				Log.d( TAG, String.format( "User sign-in with %s succeeded", provider.getDisplayName() ) );
				// Releases the sign-in manager once a login has succeeded, then enables native
				// syncing and reports success.
				SignInManager.dispose();
				setSyncingEnabled( true );
				onCognitoAuthenticationStatusChanged( true );
			}
			catch ( Exception e )
			{
				Log.d( TAG, "SignInResultsHandler::onSuccess, exception - " + e.toString() );
			}
		}
	}
	
	public static void static_clearCredentials()
    {
		Log.d( TAG, "static_clearCredentials" );
		sharedInstance.instance_clearCredentials();
    }
	
	/**
	 * The login result comes back asynchronously through SignInResultsHandler, which was
	 * registered in instance_initialiseMobileClient.
	 */
	public static void static_completeFacebookLogin( String token )
	{
		try
		{
			Log.d( TAG, "static_completeFacebookLogin" );
			
			FacebookSignInProvider provider = new FacebookSignInProvider( Cocos2dxHelper.getContext() );
			provider.setAccessToken( token );
			
			AWSMobileClient client = AmazonCognitoImpl.getDefaultMobileClient();
			IdentityManager identityManager = client.getIdentityManager();
			identityManager.loginWithProvider( provider );
		}
		catch ( Exception e )
		{
			Log.d( TAG, "static_completeFacebookLogin, exception - " + e.toString() );
		}
	}
	
	/**
	 * Unlike the Facebook path, success is reported directly here and not through
	 * SignInResultsHandler. If refresh throws, no status notice is sent at all.
	 */
	public static void static_completePlayerLogin( String token )
	{
		Log.d( TAG, "static_completePlayerLogin" );
		
		try
		{
			// Direct Cognito authentication through the developer provider
			//
			Map<String, String> login_map;
			login_map = new HashMap<String, String>();
			// The key names the developer provider configured for the identity pool, and the token
			// is the value passed in from the native side.
			login_map.put( "auth.bfg.puzzlegods", token );
						
			AWSMobileClient client = AmazonCognitoImpl.getDefaultMobileClient();
			IdentityManager identityManager = client.getIdentityManager();
			
			CognitoCachingCredentialsProvider credentialsProvider = identityManager.getCredentialsProvider();
			credentialsProvider.setLogins( login_map );
			credentialsProvider.refresh();
			
			// Only reached after refresh returns without throwing.
			onCognitoAuthenticationStatusChanged( true );
		}
		catch ( Exception e )
		{
			Log.d( TAG, "static_completePlayerLogin, exception - " + e.toString() );
		}
	}
	
	/**
	 * Returns its initial empty value when there is no credentials provider or the lookup throws.
	 */
	public static String static_getCognitoIdentity()
	{
		String identityId = "";
		
		try
		{
			CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider();

			if ( credentialsProvider != null )
			{
				identityId = credentialsProvider.getIdentityId();
				Log.d( TAG, "static_getCognitoIdentity - identityId = " + identityId );
			}
			else
			{
				Log.d( TAG, "static_getCognitoIdentity - credentialsProvider is NULL" );
			}
		}
		catch ( Exception e )
		{
			Log.d( TAG, "static_getCognitoIdentity, exception - " + e.toString() );
		}
		
		return identityId;
	}

	/**
	 * The first call is made only for its side effect of creating the mobile client if needed,
	 * before the pool id is read.
	 */
	public static String	static_getPoolId()
	{
		AmazonCognitoImpl.getDefaultMobileClient();
		return AWSMobileClient.getIdentityPoolId();
	}
	
	public static void static_initialiseMobileClient()
	{
		sharedInstance.instance_initialiseMobileClient();
	}
	
	public static void static_initialiseSyncManager()
    {
		sharedInstance.instance_initialiseSyncManager();
	}

	// Native cpp callbacks
    public static native void nativeOnCognitoAuthenticationStatusChanged(boolean b);
    /**
     * Every native notice follows the same pattern: the argument is captured as final and the call
     * is posted to the Cocos2d-x GL thread, so native handlers never run on the SDK's callback
     * threads.
     */
    private static void onCognitoAuthenticationStatusChanged( final boolean b)
    {
		Cocos2dxHelper.runOnGLThread( new Runnable() {
			@Override
			public void run()
			{
				nativeOnCognitoAuthenticationStatusChanged( b );
			}
		});
    }

    public static native void nativeOnCognitoCredentialsCleared();
    private static void onCognitoCredentialsCleared()
    {
		Cocos2dxHelper.runOnGLThread( new Runnable() {
			@Override
			public void run()
			{
				nativeOnCognitoCredentialsCleared();
			}
		});
    }

	public static native void nativeOnConflictToHandle(ConflictListContainer conflictsContainer);
	private static void	onConflictToHandle( final ConflictListContainer conflictsContainer )
	{
		Cocos2dxHelper.runOnGLThread( new Runnable() {
			@Override
			public void run()
			{
				nativeOnConflictToHandle( conflictsContainer );
			}
		});
	}

	public static native void nativeOnSaveFileSyncFailed();
	private static void	onSaveFileSyncFailed()
	{
		Cocos2dxHelper.runOnGLThread( new Runnable() {
			@Override
			public void run()
			{
				nativeOnSaveFileSyncFailed();
			}
		});
	}

	public static native void nativeOnSaveFileSynced( DatasetContainer container );
	private static void	onSaveFileSynced( final DatasetContainer container )
	{
		Cocos2dxHelper.runOnGLThread( new Runnable() {
			@Override
			public void run()
			{
				nativeOnSaveFileSynced( container );
			}
		});
	}

	public static native void	onsave( );

	public static native void nativeSetSyncingEnabled(boolean b);
	/**
	 * Changes only what native code sees. Callers that also need the Java gate use
	 * instance_setSyncingEnabled.
	 */
	private static void setSyncingEnabled( final boolean b)
	{
		Cocos2dxHelper.runOnGLThread( new Runnable() {
			@Override
			public void run()
			{
				nativeSetSyncingEnabled( b );
			}
		});
	}
	
	/**
	 * Meant to answer the conflicts reported through nativeOnConflictToHandle, with keys and
	 * chosen values in matching order.
	 */
	public static void	static_resolveConflicts(  String[] conflictId, String[] resolvedValue  )
	{ 
		sharedInstance.instance_resolveConflicts( conflictId, resolvedValue ); 
	}
	
	/**
	 * The ids must be set before the client is built, and the client before the sync manager,
	 * because the sync manager takes its credentials provider from the client.
	 */
	public static void	static_setPoolAndRegionId( String cognitoPoolId, String regionId )
	{
		try
		{
			Log.d( TAG, "static_setPoolAndRegionId - " + cognitoPoolId + ", " + regionId );
			
			AWSMobileClient.setIdentityPoolId( cognitoPoolId );
			AWSMobileClient.setRegionId( regionId );

			static_initialiseMobileClient();
			static_initialiseSyncManager();
		}
		catch ( Exception e )
		{
			Log.d( TAG, "static_setPoolAndRegionId, exception - " + e.toString() );
		}
	}

    public static void  static_setRemoteDatasetName(String name) { sharedInstance.instance_setRemoteDatasetName(name); }
	/**
	 * Only logs the two values; nothing else uses them.
	 */
	public static void	static_setRoleArnValues( String dummyRoleArn, String samlRoleArn )
	{
		Log.d( TAG, "static_setRoleArnValues - " + dummyRoleArn + ", " + samlRoleArn );
	}
	
	/**
	 * Opens the gate, builds the sync manager if missing, writes the given contents, and then
	 * syncs.
	 */
	public static void	static_syncSaveFileOnLogin( String cognitoId, DatasetContainer saveFileContainer )
	{
		Log.d( TAG, "static_syncSaveFileOnLogin - " + cognitoId );
		sharedInstance.instance_syncSaveFileOnLogin( cognitoId, saveFileContainer );
	}
	
	/**
	 * Syncs whatever is already stored locally without writing anything new.
	 */
	public static void	static_syncSaveFileRemotely()
	{
		Log.d( TAG, "static_syncSaveFileRemotely" );
		sharedInstance.instance_syncSaveFileRemotely(); 
	}
	
	/**
	 * Obeys the gate, so it does nothing while a sync is in flight.
	 */
	public static void static_synchronizeDataset()
	{
		Log.d( TAG, "static_synchronizeDataset" );
		sharedInstance.instance_synchronizeDataset();
	}
	
	/**
	 * Goes through the same gate and mHasReadYet checks as the login path, so early writes are
	 * dropped.
	 */
	public static void	static_writeDataset( DatasetContainer saveFileContainer )
	{
		sharedInstance.instance_writeDataset( saveFileContainer );
	}

	/**
	 * Reads only local contents and never starts a sync.
	 */
	public static DatasetContainer static_queryDataset()
    {
		return sharedInstance.instance_queryDataset();
    }

}
