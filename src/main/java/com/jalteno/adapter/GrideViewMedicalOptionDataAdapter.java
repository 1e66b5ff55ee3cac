/*
 * Fills a grid of medical field buttons from MedicalViewOptionModel items, each showing an icon
 * resource and a title string resource. A row is inflated only when no recycled view is offered,
 * and its ViewHolder is stored as the view's tag so that later calls with a convertView skip
 * findViewById.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.models.MedicalViewOptionModel;

import java.util.List;

public class GrideViewMedicalOptionDataAdapter extends ArrayAdapter<MedicalViewOptionModel> {

    private int layoutResourceId;
    private Context context;

    static class ViewHolder {

        TextView imageTitle;
        ImageView image;
        ProgressBar progress;
        TextView taptoretry;
    }

    public GrideViewMedicalOptionDataAdapter(Context context, int resourceId, List<MedicalViewOptionModel> objects) {
        super(context, resourceId, objects);
        this.layoutResourceId = resourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        ViewHolder viewHolder;
        MedicalViewOptionModel item = getItem(position);

        if (convertView == null) {

            // The context given to the constructor must be an Activity; any other Context fails
            // this cast with a ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            grid = inflater.inflate(R.layout.medical_field_button, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageTitle = (TextView) grid.findViewById(R.id.tv_field);
            viewHolder.image = (ImageView) grid.findViewById(R.id.field_logo);
            // The tag lets the else branch recover the holder from a recycled view.
            grid.setTag(viewHolder);
        } else {
            grid = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both values are resource ids, which the views resolve themselves.
        viewHolder.image.setImageResource(item.getResId());
        viewHolder.imageTitle.setText(item.getStringId());

        return grid;
    }

}
