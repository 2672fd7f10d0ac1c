package galvezo.sos;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import galvezo.sos.Adapters.CarerAdapter;
import galvezo.sos.Utils.ConstantUtils;
import galvezo.sos.Utils.SPManager;

/**
 * Lists the stored contacts with a button to add one. On first run it also starts the tutorial
 * chain that asks for permissions.
 */
public class CarersFragment extends Fragment {

    //UI
    RecyclerView recyclerView;
    CarerAdapter adapter;
    FloatingActionButton addButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        //Setting up the layout of this fragment
        View view =inflater.inflate(R.layout.fragment_carers, container, false);

        //Setting up OnClickListener for add new contact button
        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Start Add new contact activity
                getActivity().startActivity(new Intent(getActivity(), AddContactActivity.class));

            }
        });

        //Setting up the recyclerView UI
        recyclerView = view.findViewById(R.id.carerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The cast requires this fragment to be hosted by an AppCompatActivity.
        adapter = new CarerAdapter((AppCompatActivity) getActivity(),recyclerView);
        recyclerView.setAdapter(adapter);

        //If is the first time then show tutorial
        if(SPManager.isFirst()){
            showTutorial();
        }
        return view;

    }

    //Implementation of library external to this APP: BubbleShowCase
    //This is the tutorial of the APP, it uses a library that facilitates the entire process of implementing a tutorial.
    void showTutorial(){

        // Three bubbles are chained through their close actions: intro, then the SMS explanation,
        // then the location explanation. Each close opens the next bubble, and closing the last
        // one hands over to MainActivity's final tutorial.
        new BubbleShowCaseBuilder(getActivity())                            //Activity instance
                .title(getString(R.string.tutTitle2))                       //Any title for the bubble view
                .description(getString(R.string.tut2))                     //More detailed description
                .backgroundColor(ConstantUtils.getRandomMinimalColor(255))  //Color Background of the BubbleShowCase
                .textColor(Color.WHITE)
                .titleTextSize(26)                                          //Size of the title text inside the bubble
                .descriptionTextSize(18)                                    //Size of the description text inside the bubble
                .listener(new BubbleShowCaseListener() {
                    @Override
                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {

                    }

                    @Override
                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                        //Requesting SEND_SMS permission
                        if(!ConstantUtils.HasPermission(Manifest.permission.SEND_SMS,getActivity())){
                            ConstantUtils.RequestPermission(Manifest.permission.SEND_SMS,getActivity());
                        }

                        //This step is to show the user intentions, the bubble is just a visual element
                        // but the main functionality is the dialog explaining the real actions the APP wants to take.
                        new BubbleShowCaseBuilder(getActivity())                            //Activity instance
                                .title(getString(R.string.smsPer))                       //Any title for the bubble view
                                .description(getString(R.string.smsPerRequest))                     //More detailed description
                                .backgroundColor(Color.GRAY)  //Color Background of the BubbleShowCase
                                .textColor(Color.WHITE)
                                .titleTextSize(26)                                          //Size of the title text inside the bubble
                                .descriptionTextSize(18)                                    //Size of the description text inside the bubble
                                .listener(new BubbleShowCaseListener() {
                                    @Override
                                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                                        //Triggered if text or bubble are clicked
                                        if(!ConstantUtils.HasPermission(Manifest.permission.SEND_SMS,getActivity())){
                                            ConstantUtils.RequestPermission(Manifest.permission.SEND_SMS,getActivity());
                                        }

                                    }

                                    @Override
                                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                                        //Requesting ACCESS_FINE_LOCATION permission
                                        if(!ConstantUtils.HasPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity())){
                                            // Location is requested when the SMS bubble closes,
                                            // following the same pattern as SMS.
                                            ConstantUtils.RequestPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity());
                                        }

                                        new BubbleShowCaseBuilder(getActivity())                            //Activity instance
                                                .title(getString(R.string.gpsPer))                       //Any title for the bubble view
                                                .description(getString(R.string.gpsPerRequest))                     //More detailed description
                                                .backgroundColor(Color.GRAY)  //Color Background of the BubbleShowCase
                                                .textColor(Color.WHITE)
                                                .titleTextSize(26)                                          //Size of the title text inside the bubble
                                                .descriptionTextSize(18)                                    //Size of the description text inside the bubble
                                                .listener(new BubbleShowCaseListener() {
                                                    @Override
                                                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                                                        //Triggered if text or bubble are clicked
                                                        if(!ConstantUtils.HasPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity())){
                                                            ConstantUtils.RequestPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity());
                                                        }

                                                    }

                                                    @Override
                                                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                                                        //This is the last tutorial and end, let's start with the SOS screen, and introduce to the finals elements
                                                        SPManager.setIsFirst(false);
                                                        ((MainActivity)getActivity()).navController.navigate(R.id.navigation_sos);
                                                        ((MainActivity)getActivity()).showFinalTutorial();

                                                    }

                                                    @Override
                                                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                                                    }

                                                    @Override
                                                    public void onTargetClick(BubbleShowCase bubbleShowCase) {

                                                    }
                                                })
                                                .show(); //Java method call to show BubbleShowCase

                                    }

                                    @Override
                                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                                    }

                                    @Override
                                    public void onTargetClick(BubbleShowCase bubbleShowCase) {

                                    }
                                })
                                .show(); //Java method call to show BubbleShowCase

                    }

                    @Override
                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                    }

                    @Override
                    public void onTargetClick(BubbleShowCase bubbleShowCase) {

                    }
                })
                .show(); //Java method call to show BubbleShowCase

    }

    @Override
    public void onResume() {
        super.onResume();

        //Updating recycler view data every time this screen comes to focus, so changes made by the user are shown.
        if(adapter!=null){
            // The adapter is reloaded on every return to this screen, so contacts added, edited or
            // deleted in AddContactActivity appear here.
            adapter.updateAdapter();
        }

    }
}
