/*
 * Binds RecentDocument items to rows inflated from the constructor's layout resource, filling in
 * the name, release code, submission time and status. The release code and its label are hidden
 * when the code is empty. Every row is reported as disabled.
 */
package com.pelrinex.android.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrinex.android.R;
import com.pelrinex.api.models.RecentDocument;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

public class RecentDocumentsAdapter extends ArrayAdapter<RecentDocument> {

	int resource;
	
	public RecentDocumentsAdapter(Context context, int resource,
			List<RecentDocument> objects) 
	{
		super(context, resource, objects);
		
		this.resource = resource;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout recentDocumentView;
		// A new formatter is built on each call; hh is the 12-hour clock, paired with the a marker
		// for AM or PM.
		Format formatter = new SimpleDateFormat("MM/dd/yy - hh:mm a");
		
		RecentDocument recentDocument = getItem(position);
		
		// With attach set to true, inflate returns the new LinearLayout wrapper itself, so
		// convertView and recentDocumentView are the same object and findViewById searches the
		// inflated child.
		if(convertView == null){
			
			recentDocumentView = new LinearLayout(getContext());
			
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			convertView = vi.inflate(resource, recentDocumentView, true);			
			
		}else{
			// A recycled row is the wrapper returned earlier, so the cast holds for views this
			// adapter created.
			recentDocumentView = (LinearLayout)convertView;			
		}
				
		TextView documentName = (TextView) convertView.findViewById(R.id.txtDocumentName);
		TextView documentReleaseCode = (TextView) convertView.findViewById(R.id.txtDocumentReleaseCode);
		TextView documentSubmittedDate = (TextView) convertView.findViewById(R.id.txtDocumentSubmittedDate);
		TextView documentStatus = (TextView) convertView.findViewById(R.id.txtDocumentStatus);
		TextView lblReleaseCode = (TextView) convertView.findViewById(R.id.lblDocumentReleaseCode);
		
		documentName.setText(recentDocument.getFriendly_name());		
		documentReleaseCode.setText(recentDocument.getRelease_code());		
		documentSubmittedDate.setText(formatter.format(recentDocument.getCreated_at()));
		documentStatus.setText(recentDocument.getDocument_status());
		
		// Visibility is set in both branches because a recycled row may still carry the state of a
		// previous item.
		if(TextUtils.isEmpty(recentDocument.getRelease_code())){
			documentReleaseCode.setVisibility(View.GONE);
			lblReleaseCode.setVisibility(View.GONE);
		} else {
			documentReleaseCode.setVisibility(View.VISIBLE);
			lblReleaseCode.setVisibility(View.VISIBLE);
		}
		
		return recentDocumentView;		
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

}
