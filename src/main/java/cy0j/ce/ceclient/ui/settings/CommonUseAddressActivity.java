/*
 * Lists the user's saved delivery addresses and works in two modes. In selection mode, tapping an
 * address returns it to the caller. In edit mode, tapping makes it the default address. The list
 * loads through LoadListTask from the local AddressDB, falling back to the server when the
 * database is empty. Delete and set-default calls go to the server first, and only after a
 * successful reply are the local database and list updated. Every reload passes through
 * changeListData, which appends a blank entity that ListAdapter draws as an "add address" row.
 * Long-pressing a real address offers edit or delete, and adding or editing happens in
 * EditAddressActivity.
 */
package cy0j.ce.ceclient.ui.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CommonUseAddressActivity extends BaseActivity implements View.OnClickListener{
    private static final int REQ_CODE_ADD_ADDRESS = 100;
    private static final int REQ_CODE_EDIT_ADDRESS = 200;
    public static final String INTENT_KEY_SELECTED_ADDRESS = "selected_address";
    public static final String INTENT_KEY_EDIT_MODE = "edit_mode";
    private ListAdapter mAdapter;
    private ListView mListView;
    private LoadingDialog mLoading;
    /**
     * After changeListData the last element is always a placeholder AddressEntity whose id is
     * null, so the list is never empty even when no addresses are saved.
     */
    private List<AddressEntity> mDataList = new ArrayList<>();
    private boolean mEditMode = false;
    /**
     * Read only in selection mode, to mark the address the caller passed in as currently chosen.
     */
    private AddressEntity mSelectedAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_use_address);
        // The edit-mode flag picks both the check-mark rule and the tap action in getView; with no
        // extra the screen is in selection mode.
        mEditMode = getIntent().getBooleanExtra(INTENT_KEY_EDIT_MODE,false);
        if (!mEditMode) {
            mSelectedAddress = (AddressEntity) getIntent().getSerializableExtra(INTENT_KEY_SELECTED_ADDRESS);
        }
        mLoading = new LoadingDialog(this);
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        findViewById(R.id.btn_back).setOnClickListener(this);
        new LoadListTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the edit screen under either request code reloads the whole list, so
        // new or changed addresses appear.
        if ((requestCode == REQ_CODE_ADD_ADDRESS || requestCode == REQ_CODE_EDIT_ADDRESS) && resultCode == RESULT_OK) {
            new LoadListTask().execute();
        }
    }

    /**
     * The given list itself gets the placeholder appended and becomes mDataList, so callers must
     * not reuse it expecting only real addresses.
     */
    private void changeListData(List<AddressEntity> list){
        mDataList = list;
        mDataList.add(new AddressEntity());
        mAdapter.notifyDataSetChanged();
    }

    class LoadListTask extends AsyncTask<Void,Void,List<AddressEntity>> {

        @Override
        protected List<AddressEntity> doInBackground(Void... params) {
            // The local database is used first; the server is asked only when it returns no rows.
            List<AddressEntity> list = AddressDB.selectAddresses();
            if (list.isEmpty()) {//如果本地无数据，则从网络下载
                // publishProgress runs onProgressUpdate on the UI thread, so the loading dialog
                // appears only when a network fetch is needed.
                publishProgress();
                try {
                    ResponseEntity response = RequestHelper.sendRequest("/QuickService/rest/address/addressAction.do?method=queryAddressList",null);
                    if (response != null && response.isSuccess()) {
                        JSONArray arr = Tools.getJsonArray(response.getDataObject(), "list");
                        for (int i = 0; i < arr.length(); i++) {
                            AddressEntity addressEntity = AddressEntity.fromJson(Tools.getJsonObject(arr,i));
                            // Each downloaded address is saved locally, so later loads find it in
                            // the database and skip the network.
                            AddressDB.insertAddress(addressEntity);
                            list.add(addressEntity);
                        }
                        return list;
                    }
                } catch (IOException e) {
                    LogUtil.error("LoadListTask",e);
                }
            }
            // If the request fails, throws IOException or gets an unsuccessful reply, the empty
            // local list comes back and the screen shows only the add row.
            return list;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mLoading.show();
        }

        @Override
        protected void onPostExecute(List<AddressEntity> result) {
            // The dialog was shown only on the network path, so it is dismissed only if it is
            // showing.
            if (mLoading.isShowing()) {
                mLoading.dismiss();
            }
            changeListData(result);
        }
    }

    class DeleteAddressTask extends AsyncTask<String,Void,ResponseEntity>{
        /**
         * Holds the id from doInBackground so onPostExecute can remove the same row from the local
         * database.
         */
        private String id;

        @Override
        protected void onPreExecute() {
            mLoading.show();
        }

        @Override
        protected ResponseEntity doInBackground(String... params) {
            id = params[0];
            ResponseEntity response = null;
            try {
                response = RequestHelper.sendRequest("/QuickService/rest/address/addressAction.do?method=removeAddress",
                        ParamBuilder.buildParam("id", id).toHashMap());
            } catch (IOException e) {
                LogUtil.error("DeleteAddressTask",e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseEntity result) {
            mLoading.dismiss();
            // The local row is removed and the list rebuilt from the database only when
            // processNetworkResponse accepts the reply; a null result from an IOException goes to
            // it too.
            if (Tools.processNetworkResponse(result)) {
                AddressDB.removeAddress(id);
                mDataList = AddressDB.selectAddresses();
                changeListData(mDataList);
            }
        }
    }

    class SetDefaultAddressTask extends AsyncTask<String,Void,ResponseEntity>{
        /**
         * Holds the id from doInBackground so onPostExecute can mark the same address as default
         * locally.
         */
        private String id;

        @Override
        protected void onPreExecute() {
            mLoading.show();
        }

        @Override
        protected ResponseEntity doInBackground(String... params) {
            id = params[0];
            ResponseEntity response = null;
            try {
                response = RequestHelper.sendRequest("/QuickService/rest/address/addressAction.do?method=setDefaultAddress",
                        ParamBuilder.buildParam("id", id).toHashMap());
            } catch (IOException e) {
                LogUtil.error("SetDefaultAddressTask",e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseEntity result) {
            mLoading.dismiss();
            if (Tools.processNetworkResponse(result)) {
                // The local default is changed only after the server accepts it, then the list
                // reloads so the check mark moves to the new default.
                AddressDB.updateDefaultAddress(id);
                mDataList = AddressDB.selectAddresses();
                changeListData(mDataList);
            }
        }
    }

    private void createAddress(){
        // No extra is passed, so the edit screen opens with no address given; a RESULT_OK return
        // reloads the list.
        startActivityForResult(new Intent(this, EditAddressActivity.class),REQ_CODE_ADD_ADDRESS);
    }

    private void editAddress(AddressEntity entity){
        Intent intent = new Intent(this, EditAddressActivity.class);
        intent.putExtra("address_entity", entity);
        // The address goes under "address_entity", and a RESULT_OK return is caught by
        // onActivityResult and reloads the list.
        startActivityForResult(intent, REQ_CODE_ADD_ADDRESS);
    }

    class ListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // The count includes the trailing placeholder row, so it is one more than the number
            // of real addresses.
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position is the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AddressEntity entity = mDataList.get(position);
            ViewHolder vh;
            // Rows are recycled, so child views are looked up once and kept in a ViewHolder tag.
            // Every branch below then resets visibility and listeners, so a reused row keeps no
            // state from the row it showed before.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.common_use_address_list_item, null);
                vh = new ViewHolder();
                vh.iconSelected = (ImageView) convertView.findViewById(R.id.icon_check);
                vh.layoutCreate = convertView.findViewById(R.id.layout_create);
                vh.layoutInfo = convertView.findViewById(R.id.layout_info);
                vh.txtAddress = (TextView) convertView.findViewById(R.id.txt_address);
                vh.txtPhone = (TextView) convertView.findViewById(R.id.txt_phone);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The null-id placeholder from changeListData is drawn as the add row, and tapping it
            // opens the create screen.
            if (entity.getId() == null) {//添加按钮
                vh.layoutCreate.setVisibility(View.VISIBLE);
                vh.iconSelected.setVisibility(View.INVISIBLE);
                vh.layoutInfo.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createAddress();
                    }
                });
            } else {
                vh.layoutCreate.setVisibility(View.GONE);
                // The check mark starts hidden here and is shown below only when the mode's rule
                // matches.
                vh.iconSelected.setVisibility(View.INVISIBLE);
                vh.layoutInfo.setVisibility(View.VISIBLE);

                vh.txtAddress.setText(entity.getFullAddress());
                vh.txtPhone.setText(entity.getPhone());

                // In selection mode the mark shows on the address whose id equals the one passed
                // in; in edit mode it shows on the default address.
                if (!mEditMode) {
                    if (mSelectedAddress!=null && entity.getId().equals(mSelectedAddress.getId())) {//显示钩钩的逻辑
                        vh.iconSelected.setVisibility(View.VISIBLE);
                    } else {
                        vh.iconSelected.setVisibility(View.INVISIBLE);
                    }
                } else {
                    vh.iconSelected.setVisibility(entity.isDefault()?View.VISIBLE:View.INVISIBLE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode a tap asks to confirm, then sends the set-default request.
                        // In selection mode the address goes back to the caller under "entity"
                        // with RESULT_OK and the screen closes.
                        if (mEditMode) {
                            new ConfirmDialog(CommonUseAddressActivity.this, "是否将该地址设为默认收货地址？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new SetDefaultAddressTask().execute(entity.getId());
                                }
                            },null).show();
                        } else {
                            Intent data = new Intent();
                            data.putExtra("entity",entity);
                            setResult(RESULT_OK,data);
                            finish();
                        }
                    }
                });
            }

            // A long press offers edit or delete, except on the placeholder add row. The options
            // are matched by their displayed label text. The press is consumed, so no click
            // follows it.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false for the placeholder leaves the long press unhandled, so no
                    // options dialog opens for the add row.
                    if (entity.getId() == null)
                        return false;
                    OptionsDialog dialog = new OptionsDialog(CommonUseAddressActivity.this, v, "请选择操作",
                            new String[]{"编辑", "删除"},
                            new OptionsDialog.OnSelectedListener() {
                                @Override
                                public void onSelected(String key) {
                                    if ("编辑".equals(key)) {
                                        editAddress(entity);
                                    } else if ("删除".equals(key)) {
                                        new DeleteAddressTask().execute(entity.getId());
                                    }
                                }
                            });
                    dialog.show();
                    return true;
                }
            });
            return convertView;
        }

        class ViewHolder{
            ImageView iconSelected;
            View layoutCreate;
            View layoutInfo;
            TextView txtAddress;
            TextView txtPhone;
        }
    }
}
