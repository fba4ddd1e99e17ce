/*
 * Lets the user create a new address or edit an existing AddressEntity passed in the intent. Area
 * and building are picked from OptionsDialog lists. Each list is fetched from the server by an
 * AsyncTask on first use and then cached. The chosen ids and names are written straight into
 * mEntity, while unit and phone are copied in from the text fields only by checkForm. Save runs
 * checkForm and then either a create or a modify request. On success it updates the local
 * AddressDB, sets RESULT_OK and closes the screen.
 */
package cy0j.ce.ceclient.ui.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.db.AddressDB;
import cy0j.ce.ceclient.entites.AddressEntity;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog.NameValuePair;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog.OnSelectWithValueListener;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity implements OnClickListener{

	private TextView mTxtTitle;
	private TextView mTxtAreaName;
	private TextView mTxtBuildingName;
	private EditText mTxtUnit;
	private EditText mTxtPhone;

	private LoadingDialog mLoading;

	/**
	 * The address being built or edited. It is shared by the dialogs, the form check and every
	 * request task, so the tasks send whatever checkForm last stored here.
	 */
	private AddressEntity mEntity;

	/**
	 * Area options loaded once from the server. An empty list means they are not loaded yet, so
	 * the next tap on the area row starts LoadingAreaListTask.
	 */
	private List<NameValuePair> mAreaList = new ArrayList<NameValuePair>();
	/**
	 * Building options cached by area id, so returning to an area that was already loaded reuses
	 * its list without another request.
	 */
	private HashMap<String, List<NameValuePair>> mBuildingListMap = new HashMap<String, List<NameValuePair>>();

	/**
	 * Set only when no entity arrived with the intent. It chooses between CreateAddressTask and
	 * ModifyAddressTask on save.
	 */
	private boolean mIsCreate = false;

	/**
	 * Extra key for a serializable AddressEntity. Callers pass one to edit that address or leave
	 * it out to create a new one.
	 */
	public static final String INTENT_KEY_ADDRESS_ENTITY = "address_entity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);

		mLoading = new LoadingDialog(this);

		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtAreaName = (TextView) findViewById(R.id.txt_area_name);
		mTxtBuildingName = (TextView) findViewById(R.id.txt_building_name);
		mTxtUnit = (EditText) findViewById(R.id.txt_unit);
		mTxtPhone = (EditText) findViewById(R.id.txt_phone);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.layout_area_name).setOnClickListener(this);
		findViewById(R.id.layout_building_name).setOnClickListener(this);

		mEntity = (AddressEntity) getIntent().getSerializableExtra(INTENT_KEY_ADDRESS_ENTITY);

		// A missing extra means create mode. The new entity's phone defaults to the current user's
		// id, which the user may overwrite in the phone field before saving.
		if (mEntity == null) {
			mIsCreate = true;
			mTxtTitle.setText("添加地址");
			mEntity = new AddressEntity();
			mEntity.setPhone(CurrentUserManager.getCurrentUser().getUserId());
			mTxtPhone.setText(mEntity.getPhone());
		} else {
			mTxtTitle.setText("编辑地址");
			mTxtAreaName.setText(mEntity.getAreaName());
			mTxtBuildingName.setText(mEntity.getBuildingName());
			mTxtUnit.setText(mEntity.getUnit());
			mTxtPhone.setText(mEntity.getPhone());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.btn_back:
			finish();
			break;
		// 保存地址
		case R.id.btn_save:
			if (checkForm()) {
				if (mIsCreate) {
					new CreateAddressTask().execute();
				} else {
					new ModifyAddressTask().execute();
				}
			}
			break;
		// 区域
		case R.id.layout_area_name:
			if (mAreaList.isEmpty()) {
				new LoadingAreaListTask().execute();
			} else {
				showAreaList();
			}
			break;
		// 楼宇
		case R.id.layout_building_name:
			// The building row does nothing until an area is chosen, because buildings are
			// requested per area id.
			if (mEntity.getAreaId() != null) {
				List<NameValuePair> buildingList = mBuildingListMap.get(mEntity.getAreaId());
				// An empty cached list is treated like a missing one and is requested again.
				if (buildingList != null && !buildingList.isEmpty()) {
					showBuildingList(mEntity.getAreaId());
				} else{
					new LoadingBuildingListTask().execute(mEntity.getAreaId());
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 	创建新地址
	 */
	class CreateAddressTask extends AsyncTask<Void, Void, ResponseEntity>{

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... args) {
			ResponseEntity resp = null;
			try {
				// The values come from mEntity, which checkForm filled just before this task was
				// started from the save button.
				HashMap<String, String> params = ParamBuilder
						.buildParam("area_id", mEntity.getAreaId())
						.append("building_id", mEntity.getBuildingId())
						.append("unit", mEntity.getUnit())
						.append("phone", mEntity.getPhone())
						.toHashMap();
				resp = RequestHelper.sendRequest("/QuickService/rest/address/addressAction.do?method=addAddress", params);
			} catch (IOException e) {
				LogUtil.error("CreateAddressTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				// The server's new record id is stored on the entity before the local insert, so
				// the local row carries the same id.
				mEntity.setId(Tools.getJsonString(result.getDataObject(), "id"));
				AddressDB.insertAddress(mEntity);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * 	修改地址
	 */
	class ModifyAddressTask extends AsyncTask<Void, Void, ResponseEntity>{

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... args) {
			ResponseEntity resp = null;
			try {
				// The same fields as for creation plus the existing record id, which identifies
				// the address to change.
				HashMap<String, String> params = ParamBuilder
						.buildParam("area_id", mEntity.getAreaId())
						.append("building_id", mEntity.getBuildingId())
						.append("unit", mEntity.getUnit())
						.append("phone", mEntity.getPhone())
						.append("id", mEntity.getId())
						.toHashMap();
				resp = RequestHelper.sendRequest("/QuickService/rest/address/addressAction.do?method=addAddress", params);
			} catch (IOException e) {
				LogUtil.error("CreateAddressTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				// The local copy is updated only after the server reports success, so a failed
				// request leaves it unchanged.
				AddressDB.updateAddress(mEntity);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * 	查询区域列表
	 */
	class LoadingAreaListTask extends AsyncTask<Void, Void, ResponseEntity>{

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... args) {
			ResponseEntity resp = null;
			try {
				resp = RequestHelper.sendRequest("/QuickService/info/area/areaAction.do?method=queryAreaList", null);
			} catch (IOException e) {
				LogUtil.error("LoadingAreaListTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				JSONArray arr = Tools.getJsonArray(result.getDataObject(), "list");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject object = Tools.getJsonObject(arr, i);
					NameValuePair p = new NameValuePair(
							Tools.getJsonString(object, "name"),
							Tools.getJsonString(object, "id"));
					mAreaList.add(p);
				}
				showAreaList();
			}
		}
	}

	/**
	 * 	查询楼宇列表
	 */
	class LoadingBuildingListTask extends AsyncTask<String, Void, ResponseEntity>{

		/**
		 * Saved from the execute argument so the result is cached under the area that was actually
		 * requested, even if the user picks another area while the request runs.
		 */
		private String areaId;

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(String... args) {
			ResponseEntity resp = null;
			areaId = args[0];
			try {
				resp = RequestHelper.sendRequest("/QuickService/info/building/dormAction.do?method=queryBuildingList",
						ParamBuilder.buildParam("area_id", areaId).toHashMap());
			} catch (IOException e) {
				LogUtil.error("LoadingBuildingListTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				JSONArray arr = Tools.getJsonArray(result.getDataObject(), "list");
				List<NameValuePair> buildingList = new ArrayList<NameValuePair>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject object = Tools.getJsonObject(arr, i);
					NameValuePair p = new NameValuePair(
							Tools.getJsonString(object, "name"),
							Tools.getJsonString(object, "id"));
					buildingList.add(p);
				}
				// The list must be put in the map before showBuildingList, which reads it back
				// from the map by the same key.
				mBuildingListMap.put(areaId, buildingList);
				showBuildingList(areaId);
			}
		}
	}

	/**
	 * 	检查添加表单输入是否合法
	 */
	private boolean checkForm() {
		// Checks run in order and stop at the first failure with a toast. It returns true only
		// when area, building, unit and phone are all present. The unit is written into mEntity
		// before the phone is checked, so a failed phone check still leaves the new unit stored.
		boolean flag = false;
		if (mEntity.getAreaId() == null) {
			Tools.showToast("请选择区域");
		} else if (mEntity.getBuildingId() == null) {
			Tools.showToast("请选择楼宇");
		} else if (mTxtUnit.getText().toString().equals("")) {
			Tools.showToast("请填写门牌号");
		} else {
			mEntity.setUnit(mTxtUnit.getText().toString());
			if (mTxtPhone.getText().toString().equals("")) {
				Tools.showToast("请填写联系电话");
			} else {
				mEntity.setPhone(mTxtPhone.getText().toString());
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 	弹出区域列表选择框
	 */
	private void showAreaList(){
		OptionsDialog areaOptionsDialog = new OptionsDialog(
				EditAddressActivity.this,
				mTxtAreaName,
				null,
				mAreaList,
				new OnSelectWithValueListener() {
					@Override
					public void onSelected(String text, String value) {
						// Choosing an area different from the current one clears the building and
						// the unit, since the old building belongs to the old area. On the first
						// pick the area id is null, so nothing is cleared. Example: with area A
						// and building B set, picking area C sets the building id and name to
						// null, resets the label and empties the unit field.
						if (mEntity.getAreaId() != null &&
								!value.equals(mEntity.getAreaId())) {
							mEntity.setBuildingId(null);
							mEntity.setBuildingName(null);
							mTxtBuildingName.setText("选择楼宇");
							mEntity.setUnit(null);
							mTxtUnit.setText("");
						}
						mEntity.setAreaId(value);
						mEntity.setAreaName(text);
						mTxtAreaName.setText(text);
					}
				});
		areaOptionsDialog.show();
	}

	/**
	 * 	弹出楼宇列表选择框（根据所选的区域加载）
	 */
	private void showBuildingList(String areaId){
		OptionsDialog buildingOptionsDialog = new OptionsDialog(
				EditAddressActivity.this,
				mTxtAreaName,
				null,
				mBuildingListMap.get(areaId),
				new OnSelectWithValueListener() {
					@Override
					public void onSelected(String text, String value) {
						// Changing to a different building clears the unit, while reselecting the
						// same building or making the first choice keeps it.
						if (mEntity.getBuildingId() != null &&
								!value.equals(mEntity.getBuildingId())) {
							mEntity.setUnit(null);
							mTxtUnit.setText("");
						}
						mEntity.setBuildingId(value);
						mEntity.setBuildingName(text);
						mTxtBuildingName.setText(text);
					}
				});
		buildingOptionsDialog.show();
	}
}
