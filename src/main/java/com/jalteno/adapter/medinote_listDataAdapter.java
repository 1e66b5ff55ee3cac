/*
 * Lists medical notes in an ArrayAdapter-backed list view, one row each with a title built from
 * the note's id and caption, the author's full name, and a formatted date. Items come from the
 * superclass through getItem, and rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.models.MedicalNote;
import com.jalteno.utils.DateUtils;

import java.util.List;

public class medinote_listDataAdapter extends ArrayAdapter<MedicalNote> {

    public medinote_listDataAdapter(Context context, int layoutResourceId, List<MedicalNote> files) {
        super(context, layoutResourceId, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder = null;

        MedicalNote medicalNote = getItem(position);

        if (convertView == null) {
            // The cast to Activity means the adapter must be built with an Activity context, or
            // this line throws ClassCastException.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.medical_note_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.author = (TextView) convertView.findViewById(R.id.tv_author);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The localized label is joined to the id with no separator, followed by ": " and the
        // caption, so id 12 with caption "Rash" ends in "12: Rash". The author line is the label,
        // ": ", then first and last name separated by a space.
        holder.title.setText(getContext().getString(R.string.medical_note)+medicalNote.getId()+": "+medicalNote.getCaption());
        holder.author.setText(getContext().getString(R.string.author)+": "+medicalNote.getAuthor_firstname()+" "+medicalNote.getAuthor_lastname());
        holder.date.setText(DateUtils.getformatteddate(medicalNote.getDateadded()));
        return convertView;
    }

    static class ViewHolder {
        private TextView title;
        private TextView date;
        private TextView author;
    }


}
