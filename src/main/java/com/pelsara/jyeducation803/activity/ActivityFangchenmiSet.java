/*
 * Lets the user change the anti-addiction password and time limit. onCreate binds the views, hides
 * the old-password field when no password is stored and pre-fills the stored time.
 * SaveClickListener validates the input, writes both values through FangchenmiStore and restarts
 * FangchenmiService so the new limit is used; cancel goes through the activity's own onClick.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.dao.FangchenmiStore;
import com.pelsara.jyeducation803.service.FangchenmiService;

public class ActivityFangchenmiSet extends FrameActivity implements View.OnClickListener {
	
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText timeEdit;
	private Button saveButton;
	private Button cancelButton;
	
	/**
	 * The checks run in order (old password, time present, no leading zero), each showing a toast
	 * and returning early, so nothing is written unless all pass.
	 */
	private class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			FangchenmiStore store = new FangchenmiStore(ActivityFangchenmiSet.this);			
			
			String oldPassword = store.readPassword();
			String oldPasswordInput = oldPasswordEdit.getText().toString();
			String newPasswordInput = newPasswordEdit.getText().toString();
			String timeInput = timeEdit.getText().toString();
			
			// Either the stored password or this resource string counts as a correct old password.
			String defPass = getResources().getString(R.string.cj);
			// 检查旧的密码是否输入正确
			if (!oldPasswordInput.equals(oldPassword) && !oldPasswordInput.equals(defPass)) {
				String text = getResources().getString(R.string.c0);
				Toast.makeText(ActivityFangchenmiSet.this, text, Toast.LENGTH_SHORT).show();				
				return;
			}
			
			// 检查防沉迷时间是否已经设置
			if(timeInput.length() <= 0){
				String text = getResources().getString(R.string.bm);
				Toast.makeText(ActivityFangchenmiSet.this, text, Toast.LENGTH_SHORT).show();
				return;
			}
			//判断防沉迷首先不能是0开头
			if(timeInput.startsWith("0")){
				// Focus and selection let the user retype at once; this rejects "0" as well as
				// values such as "05".
				timeEdit.requestFocus();
				timeEdit.selectAll();
				String text = getResources().getString(R.string.bl);
				Toast.makeText(ActivityFangchenmiSet.this, text, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 写入数据
			store.writePassword(newPasswordInput);
			store.writeTimeSet(timeInput);

			// The time is read back from the store as an int instead of being parsed here, and
			// that value goes into the intent extra.
			int timeSet=store.readTimeSet();
			
			// 重新启动服务
			Intent intent = new Intent(ActivityFangchenmiSet.this, FangchenmiService.class);
			intent.putExtra("fangchenmiTime", timeSet);
			// Stopping first means the service starts afresh with the new fangchenmiTime extra.
			stopService(intent);
			startService(intent);
			
			// 关闭
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// Only the cancel button is registered with this listener; save has its own listener.
		if (view.getId() == R.id.bs){
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ak);
		
		oldPasswordEdit = findViewById(R.id.br);
		newPasswordEdit = findViewById(R.id.bq);
		timeEdit        = findViewById(R.id.bu);
		saveButton      = findViewById(R.id.bt);
		cancelButton    = findViewById(R.id.bs);
		
		saveButton.setOnClickListener(new SaveClickListener());
		cancelButton.setOnClickListener(this);
		
		// 密码和时间参数是否已经设置
		FangchenmiStore store = new FangchenmiStore(this);
		String password = store.readPassword();
		// When no password is stored the field is hidden, and its empty text then matches an empty
		// stored password in the save check.
		if(password == null || password.length() == 0){
			oldPasswordEdit.setVisibility(View.GONE);
		}
		
		int timeSet = store.readTimeSet();
		timeEdit.setText(String.valueOf(timeSet));
	}
	
}
