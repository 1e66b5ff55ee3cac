/*
 * Lists name and value pairs through an ArrayAdapter, each row with a remove button. A tap removes
 * that item through the adapter, which changes the list it holds and redraws. It then tells the
 * listener the position the row had when it was drawn.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.interfaces.INameValueModel;
import com.jalteno.interfaces.OnRemovableItemsDataAdapterListener;

import java.util.List;

public class RemovableItemsDataAdapter extends ArrayAdapter<INameValueModel> {
    OnRemovableItemsDataAdapterListener listener;


    public RemovableItemsDataAdapter(Context context, int resource, List<INameValueModel> medicineModels, OnRemovableItemsDataAdapterListener listener) {
        super(context, resource, medicineModels);
        this.listener = listener;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row, so nothing carries over from a row drawn earlier.
        View listItem = LayoutInflater
                .from(parent.getContext()).
                inflate(R.layout.removable_small_item, parent, false);
        final INameValueModel model = getItem(position);

        TextView listText = (TextView) listItem.findViewById(R.id.tv_text);
        Button button = (Button) listItem.findViewById(R.id.btn_remove_item);
        // The text comes from the name_value_pair format with the model's name first and its value
        // second.
        listText.setText(String.format(getContext().getString(R.string.name_value_pair), model.getName(), model.getValue()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal comes before the callback, so the listener sees the list without the
                // item. The position passed is the one captured when this row was drawn.
                remove(model);
                listener.onRemoveItem(position);
            }
        });
        return listItem;
    }
}
