/*
 * Bridges native C++ game code to DynamoDB. Each static_ entry point hands a DynamoContainer to
 * one shared instance, which runs a batch read, delete, read or save on a new background thread
 * through the helper's DynamoDBMapper. Every operation picks its table per call by overriding the
 * mapper's table name with container.getTableName(), and keys items by DynamoSaveData's
 * facebookId. On success the matching native callback is posted to the cocos2d-x GL thread with
 * Cocos2dxHelper.runOnGLThread. On an exception only a log line is written and no callback is
 * sent. Each call starts its own thread, so two requests can finish in either order.
 */
package ie.velnozo.amazon;

import android.util.Log;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AmazonDBImpl {
    protected static final String TAG = AmazonDBImpl.class.getSimpleName();

    private AmazonDBHelper mHelper = null;
    private String finalResult;

    // Singleton
    private static AmazonDBImpl sharedAmazonDBImpl = new AmazonDBImpl();
    private AmazonDBImpl() {
        this.mHelper = new AmazonDBHelper();
        this.mHelper.initialiseWithCredentialsProvider(AmazonCognitoImpl.getCredentialsProvider());
    }


    //----------------------------------------------------------------------------------
    // Interfaces to the C++ code
    //----------------------------------------------------------------------------------

    public static void static_BatchRead(DynamoContainer container) {
        // Reads the container's batch keys, table name and request type.
        AmazonDBImpl.sharedAmazonDBImpl.instanceBatchReadObjects(container);
    }

    public static void static_DeleteObject(DynamoContainer container) {
        // Reads the hash key value and table name; the request type is ignored.
        AmazonDBImpl.sharedAmazonDBImpl.instanceDeleteObject(container);
    }

    public static void static_ReadObject(DynamoContainer container) {
        // Reads the hash key value, table name and request type; the request type is echoed back
        // in the callback.
        AmazonDBImpl.sharedAmazonDBImpl.instanceReadObject(container);
    }

    public static void static_SaveObject(DynamoContainer container) {
        // Reads the hash key value, data and table name.
        AmazonDBImpl.sharedAmazonDBImpl.instanceSaveObject(container);
    }

    /**
     * Invoked on the GL thread only after a load finds an item, and carries the caller's request
     * type back.
     */
    static public native void onDynamoObjectReadComplete(int requestType, DynamoSaveData result);
    /**
     * Receives the loaded items first, in the mapper's order. These are followed by one
     * placeholder for each distinct requested key that was not loaded, holding only facebookId
     * with a null saveData.
     */
    static public native void onDynamoBatchObjectReadComplete(int requestType, DynamoSaveData[] results);
    /**
     * Takes no arguments, so the native side cannot tell which save finished.
     */
    static public native void onDynamoObjectSaveComplete();
    /**
     * Takes no arguments, so the native side cannot tell which delete finished.
     */
    static public native void onDynamoObjectDeleteComplete();


    //----------------------------------------------------------------------------------
    // Batch functions
    //----------------------------------------------------------------------------------

    // Convert results from batch read to a DynamoSaveData array
    DynamoSaveData[] convertListToArray(List<Object> returnedObjects) {
        // Because the array matches the list size, toArray fills and returns this same array.
        // Every element must be a DynamoSaveData, or toArray throws ArrayStoreException.
        DynamoSaveData[] resultItemArray = new DynamoSaveData[returnedObjects.size()];
        resultItemArray = returnedObjects.toArray(resultItemArray);
        return resultItemArray;
    }

    private void instanceBatchReadObjects(final DynamoContainer container) {
        Log.d(TAG, "instanceBatchReadObjects");
        // Load on a different thread to avoid blocking UI
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a mapper the thread ends without a log line or a callback.
                    if (mHelper.getDynamoDBMapper() != null) {
                        // Create the keys necessary for the batch load
                        List<Object> itemsToGet = new ArrayList<Object>();
                        // Each key becomes a DynamoSaveData holding only facebookId, which is the
                        // hash key batchLoad looks items up by.
                        for (String key : container.getBatchKeys()) {
                            DynamoSaveData item = new DynamoSaveData();
                            item.setFacebookId(key);
                            itemsToGet.add(item);
                        }

                        // Batch load items to get
                        final Map<String,List<Object>> resultList = mHelper.getDynamoDBMapper().batchLoad(itemsToGet, new DynamoDBMapperConfig(new DynamoDBMapperConfig.TableNameOverride(container.getTableName())));

                        // No results? Rather then returning null, it would be nice to return a map with the keys populates but with an empty saveData string
                        List<Object> tempList = resultList.get(container.getTableName());
                        // Go through the request
                        for (String key : container.getBatchKeys()) {
                            // Are any empty
                            boolean found = false;
                            // batchLoad groups its results by table name, so the list under
                            // container.getTableName() holds the loaded items, and each requested
                            // key is matched against it by facebookId. Example: with keys A, B and
                            // C, where only A and C are stored, A and C are found and a
                            // placeholder is added for B.
                            for (int i = 0; i < tempList.size(); i++) {
                                DynamoSaveData loadedItem = (DynamoSaveData) tempList.get(i);
                                if (loadedItem.getFacebookId().equals(key)) {
                                    // The scan carries on after a match; found only records that
                                    // some entry has this key.
                                    found = true;
                                }
                            }
                            // Not found so create an empty SaveData object
                            if (!found) {
                                DynamoSaveData item = new DynamoSaveData();
                                item.setFacebookId(key);
                                // The placeholder goes into the very list being searched. A key
                                // repeated in the request therefore finds it on its next turn, so
                                // each missing key gets exactly one placeholder.
                                tempList.add(item);
                            }
                        }

                        // Return the array containing the objects read
                        final DynamoSaveData[] containerArray = convertListToArray(tempList);
                        for (int i = 0; i < containerArray.length; i++) {
                            // Placeholders are logged too, and their save value shows as null.
                            Log.d(TAG, "instanceBatchReadObjects  -  entry: " + containerArray[i].getFacebookId() + ", save: " + containerArray[i].getSaveData());
                        }
                        // Make sure this is run on the GL thread!
                        Cocos2dxHelper.runOnGLThread(new Runnable(){
                            @Override
                            public void run() {
                                // containerArray is finished before this is posted, so the GL
                                // thread reads a complete array.
                                onDynamoBatchObjectReadComplete(container.getRequestType(), containerArray);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any exception, including service and network errors, ends the batch read
                    // here with no native callback.
                    Log.d(TAG, "instanceBatchReadObjects - exception: " + ex.toString());
                }
            }
        });
        thread.start();
    }


    //----------------------------------------------------------------------------------
    // Delete functions
    //----------------------------------------------------------------------------------

    private void instanceDeleteObject(final DynamoContainer container) {
        Log.d(TAG, "instanceDeleteObject");
        // Delete on a different thread to avoid blocking UI
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DynamoDBMapper mapper = mHelper.getDynamoDBMapper();
                    DynamoSaveData item = new DynamoSaveData();
                    // Only the hash key field is filled in on the object handed to delete.
                    item.setFacebookId(container.getHashKeyValue());

                    // The override sends the delete to the container's table instead of the name
                    // in the @DynamoDBTable annotation.
                    mapper.delete(item, new DynamoDBMapperConfig(new DynamoDBMapperConfig.TableNameOverride(container.getTableName())));

                    // Make sure this is run on the GL thread!
                    Cocos2dxHelper.runOnGLThread(new Runnable(){
                        @Override
                        public void run() {
                            // Posted only when delete returns without throwing.
                            onDynamoObjectDeleteComplete();
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "instanceDeleteObject - exception: " + ex.toString());
                }
            }
        });
        thread.start();
    }


    //----------------------------------------------------------------------------------
    // Load functions
    //----------------------------------------------------------------------------------

    private void instanceReadObject(final DynamoContainer container) {
        Log.d(TAG, "instanceReadObject");
        // Load on a different thread to avoid blocking UI
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The mapper loads by hash key alone, from the container's table; the call blocks
                // this thread until DynamoDB answers.
                try {
                // Load the item.
                    final DynamoSaveData result = mHelper.getDynamoDBMapper().load(DynamoSaveData.class, container.getHashKeyValue(), new DynamoDBMapperConfig(new DynamoDBMapperConfig.TableNameOverride(container.getTableName())));
                    // The mapper's load returns null when no item has the key; that case is only
                    // logged and the native side gets no callback.
                    if (result != null) {
                        Log.d(TAG, "instanceReadObject - success: " + result.toString());

                        // Make sure this is run on the GL thread!
                        Cocos2dxHelper.runOnGLThread(new Runnable(){
                            @Override
                            public void run() {
                                // The loaded object goes straight to native code together with the
                                // caller's request type.
                                onDynamoObjectReadComplete(container.getRequestType(), result);
                            }
                        });
                    } else {
                        Log.d(TAG, "instanceReadObject - failed: " + container.getHashKeyValue());
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "instanceReadObject - exception: " + ex.toString());
                }
            }
        });
        thread.start();
    }


    //----------------------------------------------------------------------------------
    // Save functions
    //----------------------------------------------------------------------------------

    private void instanceSaveObject(final DynamoContainer container) {
        Log.d(TAG, "instanceSaveObject - table = " + container.getTableName());
        // Save on a different thread to avoid blocking UI
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "container.getHashKeyValue() = " + container.getHashKeyValue());
                    // Logs the whole save payload.
                    Log.d(TAG, "container.getData() = " + container.getData());
                    DynamoSaveData item = new DynamoSaveData();
                    item.setFacebookId(container.getHashKeyValue());
                    // The saved item carries facebookId and saveData only; boonId stays null.
                    item.setSaveData(container.getData());
                    // Blocks this thread until DynamoDB answers, and the completion callback
                    // follows only if save does not throw.
                    mHelper.getDynamoDBMapper().save(item, new DynamoDBMapperConfig(new DynamoDBMapperConfig.TableNameOverride(container.getTableName())));
                    // Make sure this is run on the GL thread!
                    Cocos2dxHelper.runOnGLThread(new Runnable(){
                        @Override
                        public void run() {
                            onDynamoObjectSaveComplete();
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "instanceSaveObject - exception: " + ex.toString());
                }
            }
        });
        thread.start();
    }
}
