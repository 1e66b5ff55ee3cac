/*
 * Feeds a list of bank models to a spinner, showing each bank's name in both the closed spinner
 * and its drop-down list through one shared view-building routine.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalteno.models.BankModel;

import java.util.List;

public class BankArrayAdapter extends ArrayAdapter<BankModel> {

    public BankArrayAdapter(Context context, List<BankModel> bankList) {
        super(context, android.R.layout.simple_spinner_item, bankList);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView);
    }

    /**
     * Reuses a recycled row when one is given, otherwise inflates the platform's plain spinner
     * row; either way its single text view gets the item's name.
     */
    private View initView(int position, View convertView) {
        if (convertView == null)
            convertView = View.inflate(getContext(), android.R.layout.simple_spinner_item, null);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return convertView;
    }
}
