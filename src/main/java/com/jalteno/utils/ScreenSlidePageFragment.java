package com.jalteno.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.jalteno.R;

public class ScreenSlidePageFragment extends Fragment {

    private  String imaageToShow;

    /**
     * The no-argument form is the one the system uses to recreate the page; the image then comes
     * back from the arguments.
     */
    public ScreenSlidePageFragment() {
    }

    /**
     * The image is a drawable resource name, not an id. It is resolved when the view is created.
     */
    public ScreenSlidePageFragment(String image)
    {
        imaageToShow = image;
        Bundle arguments = new Bundle();
        arguments.putString("image", image);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_image_slide, container, false);
        ImageView imageView = rootView.findViewById(R.id.imageView);
        imaageToShow = requireArguments().getString("image");
        // The name is looked up among the com.jalteno package's drawables. An unknown name yields
        // 0.
        int id = getResources().getIdentifier(imaageToShow, "drawable", "com.jalteno");


        imageView.setImageResource(id);
        return rootView;
    }
}
