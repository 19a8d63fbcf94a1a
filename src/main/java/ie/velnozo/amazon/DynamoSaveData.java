/*
 * Mapper model for one stored record: facebookId is the hash key, and saveData and boonId map to
 * the attributes "data" and "boonId". AmazonDBImpl overrides the table name on every call, so the
 * annotated name is not the one its requests use.
 */
package ie.velnozo.amazon;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "REPLACED_BY_VALUE_IN_PROPERTIES_FILE")
public class DynamoSaveData {
    /**
     * AmazonDBImpl never sets this, so the items it saves have no boonId.
     */
    private String boonId;
    private String facebookId;
    private String saveData;

    @DynamoDBIndexRangeKey(attributeName = "boonId")
    public String getBoonId() {
        return boonId;
    }

    // The Facebook id is the partition key
    @DynamoDBHashKey(attributeName = "facebookId")
    public String getFacebookId() {
        return facebookId;
    }

    @DynamoDBIndexRangeKey(attributeName = "data")
    public String getSaveData() {
        return this.saveData;
    }

    public void setBoonId(String boonId) {
        this.boonId = boonId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setSaveData(String data) {
        this.saveData = data;
    }
}
