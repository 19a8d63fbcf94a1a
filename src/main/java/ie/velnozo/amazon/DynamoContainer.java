/*
 * Carries one DynamoDB request from native code to AmazonDBImpl. The table name is used by every
 * operation, and the request type by reads, which echo it back in their callbacks. The hash key
 * value serves single read, save and delete, the data serves save, and the batch keys serve batch
 * reads.
 */
package ie.velnozo.amazon;

import java.util.ArrayList;
import java.util.List;

public class DynamoContainer {
    private List<String> mBatchKeys = new ArrayList<String>();
    private String mData;
    private String mHashKey;
    private int mRequestType;
    private String mTableName;

    public DynamoContainer() {
    }

    public void addBatchKey(String key) {
        mBatchKeys.add(key);
    }

    public List<String> getBatchKeys() {
        return this.mBatchKeys;
    }

    public String getData() {
        return this.mData;
    }

    public String getHashKeyValue() {
        return this.mHashKey;
    }

    public int getRequestType() {
        return this.mRequestType;
    }

    public String getTableName() {
        return this.mTableName;
    }

    /**
     * The caller's list itself is kept, so a later addBatchKey appends to that same list.
     */
    public void setBatchKeys(List<String> batchKeys) {
        this.mBatchKeys = batchKeys;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public void setHashKeyValue(String hashKey) {
        this.mHashKey = hashKey;
    }

    public void setRequestType(int requestType) {
        this.mRequestType = requestType;
    }

    public void setTableName(String tableName) {
        this.mTableName = tableName;
    }
}
