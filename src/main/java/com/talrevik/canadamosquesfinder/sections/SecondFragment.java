package com.talrevik.canadamosquesfinder.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talrevik.canadamosquesfinder.R;

/**
 * Inflates fragment_second. Its button follows the navigation action
 * R.id.action_SecondFragment_to_FirstFragment.
 */
public class SecondFragment extends Fragment {

    @Override
    public View K0(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void f1(View view, Bundle savedInstanceState) {
        super.f1(view, savedInstanceState);

        view.findViewById(R.id.button_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                V.g_2.j2(SecondFragment.this)
                        .M(R.id.action_SecondFragment_to_FirstFragment);
            }
        });
    }
}
