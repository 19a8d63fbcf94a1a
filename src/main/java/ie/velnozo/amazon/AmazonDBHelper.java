/*
 * Wraps a DynamoDB client and mapper built from a Cognito caching credentials provider, and offers
 * a batch read that runs as an AsyncTask. initialiseWithCredentialsProvider has to run before
 * getDDB, getDynamoDBMapper or batchRequestAsync are used, because both fields start out null.
 * batchRequestAsync starts a BatchRequestAsyncTask. Its background step keeps sending BatchGetItem
 * requests until no keys come back unprocessed. It then hands the collected item maps to the
 * listener, or null if any exception was thrown.
 */
package ie.velnozo.amazon;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmazonDBHelper {
    protected static final String LOG_TAG = AmazonDBHelper.class.getSimpleName();

    /**
     * Null until initialiseWithCredentialsProvider runs; the mapper below is built on this same
     * client, so the two always share credentials.
     */
    private AmazonDynamoDBClient ddbClient = null;
    private DynamoDBMapper mapper = null;

    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";


    /**
     * Asynchronous task to make a batch request to DynamoDB on a background thread.
     */
    public class BatchRequestAsyncTask extends AsyncTask<Map<String , KeysAndAttributes>, Void, List<Map<String , AttributeValue>>> {

        /**
         * Called unconditionally in onPostExecute, so it must not be null.
         */
        private BatchRequestListener listener;

        public BatchRequestAsyncTask (BatchRequestListener listener){
            this.listener = listener;
        }

        @Override
        protected List<Map<String, AttributeValue>> doInBackground(Map<String, KeysAndAttributes>... keysAndAttributesMaps) {
            try {
                // Only the first map given to execute is read; batchRequestAsync always passes
                // exactly one.
                Map<String, KeysAndAttributes> requestItems = keysAndAttributesMaps[0];

                // One request object serves every pass of the loop, and each pass replaces its
                // request items with the keys still outstanding.
                BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
                BatchGetItemResult batchGetItemResult;

                List <Map<String, AttributeValue>> returnList = new ArrayList<Map<String, AttributeValue>>();

                // Loop through in case we have unprocessed items
                do {
                    Log.d(LOG_TAG, "Making the request.");

                    batchGetItemRequest.withRequestItems(requestItems);

                    batchGetItemResult = ddbClient.batchGetItem(batchGetItemRequest);

                    // Only responses stored under this one table name are collected; items
                    // returned for any other table in the request map are dropped.
                    List<Map<String, AttributeValue>> returnedItems = batchGetItemResult.getResponses().get("TemplateProject_FacebookIds");

                    if (returnedItems != null) {
                        for (Map<String, AttributeValue> item : returnedItems )
                        {
                            returnList.add(item);
                        }
                    }

                    for (Map.Entry<String, KeysAndAttributes> entry : batchGetItemResult.getUnprocessedKeys().entrySet())
                    {
                        Log.d(LOG_TAG, "Unprocessed key pair: " + entry.getKey() + ", " + entry.getValue());
                    }

                    // Feeding the unprocessed keys back in retries them. Example: if a pass
                    // returns 40 items and leaves 10 keys unprocessed, the next pass asks for just
                    // those 10, and the loop stops once that map is empty.
                    requestItems = batchGetItemResult.getUnprocessedKeys();

                } while (batchGetItemResult.getUnprocessedKeys().size() > 0);

                return returnList;

            } catch (AmazonServiceException ase) {
                Log.e(LOG_TAG, "Failed to retrieve items." + ase.toString());
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }

            // Reached only after an exception, so null is what the listener sees when the batch
            // fails.
            return null;
        }

        // Once complete, hand the results to the listener
        @Override
        protected void onPostExecute(List<Map<String, AttributeValue>> result) {
            // AsyncTask runs this on the UI thread, so the listener can touch UI but must cope
            // with a null result.
            listener.resultCallback(result);
        }
    }


    // Asynchronously batch-read items from the table
    public void batchRequestAsync(Map<String , KeysAndAttributes> requestItems, BatchRequestListener listener) {
        // The request map becomes the single varargs element that doInBackground reads.
        new BatchRequestAsyncTask(listener).execute(requestItems);
    }


    // Interfaces
    public interface BatchRequestListener {
        /**
         * Called once per batch with every item collected from the one table, or with null if the
         * request threw.
         */
        public void resultCallback(List<Map<String, AttributeValue>> results);
    }


    // Access to DynamoDB client
    public AmazonDynamoDBClient getDDB() { return this.ddbClient; }
    public DynamoDBMapper getDynamoDBMapper() { return this.mapper; }

    /**
     * Replaces any earlier client and mapper; every read here depends on this having run first.
     */
    public void initialiseWithCredentialsProvider(CognitoCachingCredentialsProvider credentialsProvider) {
        // Create a DynamoDB client
        ddbClient = new AmazonDynamoDBClient(credentialsProvider);

        // Create a DynamoDBMapper using the specified ddbClient.
        mapper = new DynamoDBMapper(ddbClient);
    }
}
