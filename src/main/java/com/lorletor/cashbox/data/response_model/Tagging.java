/*
 * Gson-mapped assignment of a tag to a taggable id within a shop; no taggable type is stored, and
 * isValid checks only the id.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Tagging {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("taggable_id")
	public String taggableId;
	@SerializedName("tag_id")
	public String tagId;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null;
	}
}
