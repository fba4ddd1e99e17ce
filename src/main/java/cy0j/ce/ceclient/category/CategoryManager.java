/*
 * Loads first-level product categories from the server and keeps them in a single shared instance.
 * loadListFromServer sends the request on a new thread and posts LoadFinishRunnable to the given
 * activity's UI thread. That runnable parses the "list" array, stores the result with setList and
 * then calls the listener. getList hands out cloned copies, so callers cannot change the stored
 * entries.
 */
package cy0j.ce.ceclient.category;

import android.app.Activity;

import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryManager {

	private List<CategoryOneEntity> list;

	private static CategoryManager instance;
	private CategoryManager(){}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static CategoryManager getInstance(){
		if(instance==null){
			instance = new CategoryManager();
		}
		return instance;
	}
	
	/**
	 * 从服务器加载一级商品分类列表
	 */
	public void loadListFromServer(final Activity activity, final OnLoadFinishListener listener) {
		System.out.println("activity:"+activity);
		new Thread(){
			@Override
			public void run() {
				ResponseEntity response = null;
				try {
					// If the request throws IOException, response stays null and is still passed
					// to the UI-thread step.
					response = RequestHelper.sendRequest("/QuickService/info/goods/goodsAction.do?method=queryGoodsCategoryList", null);
				} catch (IOException e) {
					LogUtil.error("LoadCateOneTask", e);
				}
				System.out.println("activity: ++++"+activity);
				System.out.println("listener:"+listener);
				// Parsing, storing and the callback all run on the UI thread, so the listener may
				// touch views.
				activity.runOnUiThread(new LoadFinishRunnable(response, listener));
			}
		}.start();
	}

	/**
	 * 获取分类列表
	 */
	public List<CategoryOneEntity> getList(){
		List<CategoryOneEntity> ret = null;
		// Returns null, not an empty list, when nothing is loaded or the last load found no
		// categories.
		if(list!=null && !list.isEmpty()){
			ret = new ArrayList<CategoryOneEntity>();
			for(CategoryOneEntity en : list){
				ret.add(en.clone());
			}
		}
		return ret;
	}

	public void setList(List<CategoryOneEntity> list){
		this.list = list;
	}

	/**
	 * Inner, non-static class, so its setList call updates the enclosing manager.
	 */
	class LoadFinishRunnable implements Runnable {

		private ResponseEntity mResponse;
		private OnLoadFinishListener mListener;

		public LoadFinishRunnable(ResponseEntity response, OnLoadFinishListener listener) {
			mResponse = response;
			mListener = listener;
		}

		@Override
		public void run() {
			List<CategoryOneEntity> resultList = new ArrayList<CategoryOneEntity>();
			// When the response check fails, resultList stays empty, and that empty list still
			// replaces the stored one.
			if (Tools.processNetworkResponse(mResponse)) {
				JSONArray array = Tools.getJsonArray(mResponse.getDataObject(), "list");
				for (int i=0; i<array.length(); i++) {
					JSONObject obj = Tools.getJsonObject(array, i);
					resultList.add(CategoryOneEntity.fromJson(obj));
				}
			}
			setList(resultList);
			// The listener is optional; storing the list happens either way.
			if (mListener != null) {
				mListener.onLoaded(resultList);
			}
		}
	}

	public interface OnLoadFinishListener {

		void onLoaded(List<CategoryOneEntity> list);

	}

}
