/*
 * Reads cached content for a given user from the local database; its one method loads the rows
 * stored under the medical options cache key.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.ContentCacheModel;
import com.jalteno.models.MedicalViewOptionModel;
import com.jalteno.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContentController {
	/**
	 * Cache key used to select the medical option rows.
	 */
	static final String MEDICAL_OPTIONS_CACHE = "medical_options_cache";
	private Context context;
	private UserModel userModel;
	private DBAdapter dba;

	public ContentController(Context context, UserModel userModel) {
		this.context = context;
		this.userModel = userModel;
		this.dba = new DBAdapter(context);
	}

	/**
	 * Returns an empty list when every cached value parses as a JSON object, and null as soon as
	 * one does not.
	 */
	public List<MedicalViewOptionModel> getCachedMedicalOptions() {
		List<MedicalViewOptionModel> result = new ArrayList<>();
		List<ContentCacheModel> cacheModelOptionsList = dba.getContentCache("key = '" + MEDICAL_OPTIONS_CACHE + "'");
		try{
			for(ContentCacheModel contentCacheModel: cacheModelOptionsList){
				//cached values are only parsed; the result list is not filled
				new JSONObject(contentCacheModel.getValue());
			}

		}catch (Exception e){
			return null;
		}
		return result;
	}

}
