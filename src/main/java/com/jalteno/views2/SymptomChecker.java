/*
 * Runs a question-by-question quiz, in a pregnancy or general variant picked by the Intent action,
 * and shows the evaluated probabilities. loadOfflineQuiz builds the SymptomCheckerController and
 * reads a stored quiz on a worker thread. Back on the main thread it wires the buttons in
 * doCreate, shows the disclaimer if the stored quiz has questions, and starts loadOnlineQuiz. The
 * screen moves through DISCLAIMER, QUIZ and RESULT, tracked in currentView, which the two shared
 * buttons read to decide what a press does. Answers are written into the SymptomModel objects of
 * symptomQuiz, and evaluateQuizResult sends that same list for scoring off the main thread.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.controllers.SymptomCheckerController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.DiseaseProbabilityModel;
import com.jalteno.models.SymptomModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SymptomChecker extends BaseLivActivity {
    RelativeLayout allContent;
    LinearLayout quizLayoutContent;
    LinearLayout disclaimerLayoutContent;
    RelativeLayout resultLayoutContent;
    /**
     * Null until the disclaimer first shows; while it is null, the positive button does nothing
     * and the negative button finishes the activity.
     */
    CurrentView currentView;
    private TextView tvMessage;
    private ImageView mLoadingAll;
    AnimationDrawable loadingAnimationAll;
    private TextView tvQuestion;
    private Button buttonNegative;
    private Button buttonPositive;
    private Button buttonRetry;
    /**
     * With three questions it reads 1, 2 and 3 while questions 0, 1 and 2 are on screen, and
     * reaching 3 turns the positive button into See results.
     */
    private int currentQuizNumber = 0;
    SymptomCheckerController controller;
    /**
     * Holds both the questions and the answers, since each SymptomModel's value is set as the
     * spinner changes; the online copy replaces it only outside the QUIZ view.
     */
    private List<SymptomModel> symptomQuiz;
    private TextView tvResultMessage;
    private ImageView ivResultImage;
    private Spinner spinnerAnswers;
    SymptomCheckerType symptomCheckerType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptom_checker2);
        //init
        quizLayoutContent = findViewById(R.id.quiz_content);
        TextView txtDisclaimer = findViewById(R.id.txt_disclaimer);
        TextView txtTitle = findViewById(R.id.txt_title);
        mLoadingAll = findViewById(R.id.loading_all);
        tvMessage = findViewById(R.id.txt_message);
        allContent = findViewById(R.id.all_content);
        disclaimerLayoutContent = findViewById(R.id.disclaimer_content);
        resultLayoutContent = findViewById(R.id.result_content);
        tvResultMessage = findViewById(R.id.txt_result_message);
        ivResultImage = findViewById(R.id.iv_result_image);
        spinnerAnswers = findViewById(R.id.dropdown_answers);
        tvQuestion = findViewById(R.id.tv_question);
        mLoadingAll.setBackgroundResource(R.drawable.loading_infinite);
        buttonRetry = findViewById(R.id.button_retry);
        // The loading image's background is this animated drawable, which showLoadingScreen starts
        // and stops.
        loadingAnimationAll = (AnimationDrawable) mLoadingAll.getBackground();
        buttonPositive = findViewById(R.id.button_positive);
        buttonNegative = findViewById(R.id.button_negative);

        // Any other action, including none, selects the general checker; Objects.equals accepts a
        // null action.
        symptomCheckerType = Objects.equals(getIntent().getAction(), DatabaseConstants.symptom_checker_type_pregnancy) ?
                SymptomCheckerType.PREGNANCY_CHECKER : SymptomCheckerType.GENERAL;

        //init title
        txtTitle.setText(symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ? R.string.pregnancy_checker : R.string.symptom_checker);

        //init disclaimer
        txtDisclaimer.setText(symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ? R.string.pregnancy_checker_notes : R.string.disclaimer);


        // The content stays hidden behind the loading message until the worker thread has built
        // the controller and read the stored quiz.
        loadOfflineQuiz();
    }

    /**
     * Called on the main thread only after controller is set, because the event log reads
     * controller.getUser().
     */
    private void doCreate() {
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three questions and the counter at 1, a press shows question 1 and moves
                // the counter to 2. The next press shows question 2, the counter reaches 3 and the
                // button reads See results, and one more press evaluates.
                if (currentView == CurrentView.QUIZ) {
                    if (currentQuizNumber == symptomQuiz.size()) { //trying to go beyond the quiz
                        evaluateQuizResult();
                    } else if (currentQuizNumber < symptomQuiz.size()) { //showing a normal question
                        showQuizQuestion(currentQuizNumber++);
                        if (currentQuizNumber == symptomQuiz.size()) {
                            buttonPositive.setText(R.string.see_results);
                        }
                    }
                    if (currentQuizNumber > 0) {
                        buttonNegative.setText(R.string.back);
                    }
                } else if (currentView == CurrentView.DISCLAIMER) {
                    // Starting from the disclaimer restarts at question 0 and leaves the counter
                    // at 1.
                    currentQuizNumber = 0;
                    showQuizQuestion(currentQuizNumber++);
                } else if (currentView == CurrentView.RESULT) {
                    // From the results, ExploreSearch opens with an immediate search of
                    // "pregnancy" for the pregnancy checker and an empty string for the general
                    // one.
                    SymptomChecker.this.startActivity(new Intent(SymptomChecker.this, ExploreSearch.class).putExtra("intent_immediate_search", symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ? "pregnancy" : ""));
                }
            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentView == CurrentView.QUIZ) {
                    // currentQuizNumber is one past the question on screen.
                    if (currentQuizNumber <= 1) {
                        finish();
                    } else {
                        // The counter is decremented first and one is then subtracted from it.
                        // From 3 (question 2 showing) the counter becomes 2 and question 1 shows,
                        // and from 2 it becomes 1 and question 0 shows.
                        showQuizQuestion(--currentQuizNumber - 1);
                        buttonPositive.setText(R.string.next_question);
                        buttonNegative.setText(R.string.back);
                        // Back to the first question, the negative button reads Close, and the
                        // next press finishes the activity.
                        if (currentQuizNumber == 1) {
                            buttonNegative.setText(R.string.close);
                        }
                    }
                } else {
                    // On the disclaimer or results screens, or before any screen is set, this
                    // button closes the activity.
                    finish();
                }
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        EventUtils.logGenericActivity(SymptomChecker.this, "Open_Preg_Checkr", controller.getUser());
    }

    /**
     * With true, the message and animation show while allContent goes INVISIBLE and keeps its
     * layout space. With false, both are hidden and the content is revealed.
     */
    private void showLoadingScreen(boolean state, String msg) {
        tvMessage.setVisibility(state ? View.VISIBLE : View.GONE);
        tvMessage.setText(msg);
        mLoadingAll.setVisibility(state ? View.VISIBLE : View.GONE);
        if (state) {
            loadingAnimationAll.start();
        } else loadingAnimationAll.stop();
        allContent.setVisibility(state ? View.INVISIBLE : View.VISIBLE);
    }

    private void showDisclaimerScreen() {
        currentView = CurrentView.DISCLAIMER;
        disclaimerLayoutContent.setVisibility(View.VISIBLE);
        resultLayoutContent.setVisibility(View.GONE);
        buttonPositive.setText(R.string.start_quiz);
        buttonNegative.setText(R.string.close);
        quizLayoutContent.setVisibility(View.GONE);

        EventUtils.logGenericActivity(SymptomChecker.this, "Open_Preg_Checkr_Disclmr", controller.getUser());
    }

    /**
     * The pregnancy result reads only the first list entry, and its probability times 100 is
     * truncated, so 0.876 shows 87. The positive button is hidden and reappears only for the
     * pregnancy checker, with the check-gynecologists text.
     */
    private void showResultScreen(List<DiseaseProbabilityModel> model) {
        currentView = CurrentView.RESULT;
        disclaimerLayoutContent.setVisibility(View.GONE);
        resultLayoutContent.setVisibility(View.VISIBLE);
        quizLayoutContent.setVisibility(View.GONE);
        buttonPositive.setVisibility(View.GONE);
        buttonNegative.setVisibility(View.VISIBLE);
        buttonNegative.setText(R.string.close);
        if (symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER) {
            DiseaseProbabilityModel mostProbableDisease = model.get(0);
            tvResultMessage.setText(String.format(getString(R.string.d_chance_of_pregnancy), (int) (mostProbableDisease.getProbability() * 100.00)));
            ivResultImage.setImageResource(R.drawable.menu_pregnancy_checker);
            buttonPositive.setVisibility(View.VISIBLE);
            buttonPositive.setText(R.string.check_gynecologists);
            EventUtils.logGenericActivity(SymptomChecker.this, "Open_Preg_Checkr_Rslt", controller.getUser());
        } else {
            // The general checker lists each condition with its chance, scaled the same way.
            StringBuilder results = new StringBuilder();
            for (DiseaseProbabilityModel disease : model) {
                results.append(String.format(getString(R.string.s_d_chance), disease.getName(), (int) (disease.getProbability() * 100.00))).append('\n');
            }
            // trim drops the newline appended after the last line.
            tvResultMessage.setText(results.toString().trim());
        }
    }


    /**
     * On NO_NETWORK or FAILURE a toast is shown and both currentView (QUIZ) and the counter stay
     * as they were, so pressing See results again retries the evaluation.
     */
    private void evaluateQuizResult() {
        showLoadingScreen(true, getString(R.string.evaluating_quiz));

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            ActionResponsePayloadModel<List<DiseaseProbabilityModel>> quiz =
                    symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ?
                            controller.evaluatePregnancyQuiz(symptomQuiz) :
                            controller.evaluateGeneralQuiz(symptomQuiz);
            handler.post(() -> {
                if (isFinishing()) return;
                showLoadingScreen(false, "");
                // Any status other than these two is treated as success, and the payload is used
                // as the probability list.
                if (quiz.getResponseModel().getResultStatus() == ActionResponseModel.STATUS.NO_NETWORK) {
                    displayToast(getString(R.string.something_went_wrong));
                } else if (quiz.getResponseModel().getResultStatus() == ActionResponseModel.STATUS.FAILURE) {
                    displayToast(quiz.getResponseModel().getMessage());
                } else {
                    //All seems good, show the result
                    showResultScreen(quiz.getPayLoad());
                }
            });
        });
        executorService.shutdown();
    }

    private void showQuizQuestion(int quizNumber) {
        // The first call after the disclaimer switches layouts, resets the button texts and
        // visibility and logs the quiz event; later calls only replace the question.
        if (currentView != CurrentView.QUIZ) {
            disclaimerLayoutContent.setVisibility(View.GONE);
            resultLayoutContent.setVisibility(View.GONE);
            quizLayoutContent.setVisibility(View.VISIBLE);
            currentView = CurrentView.QUIZ;
            buttonPositive.setVisibility(View.VISIBLE);
            buttonNegative.setVisibility(View.VISIBLE);
            buttonPositive.setText(R.string.next_question);
            buttonNegative.setText(R.string.back);
            EventUtils.logGenericActivity(SymptomChecker.this, "Open_Preg_Checkr_Qz", controller.getUser());
        }
        SymptomModel question = symptomQuiz.get(quizNumber);
        tvQuestion.setText(question.getName());
        //Setup answers
        ArrayAdapter<String> answers = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, question.getOptions());
        spinnerAnswers.setAdapter(answers);
        // A stored answer is reselected by its position in the options. An unanswered question
        // defaults to its first option, so a shown question has a value even if the spinner is
        // never touched.
        if (question.getValue() != null) {
            int ind = question.getOptions().indexOf(question.getValue());
            spinnerAnswers.setSelection(ind);
        } else {
            question.setValue(question.getOptions().get(0));
        }
        spinnerAnswers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen option is written straight into the question object, which is the
                // entry that evaluateQuizResult later sends.
                question.setValue(question.getOptions().get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Always fetches the online quiz, even when an offline copy exists. A non-null online result
     * replaces symptomQuiz unless the quiz is already under way.
     */
    private void loadOnlineQuiz() {

        //Load the quiz online to be sure it's the latest
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            List<SymptomModel> onlineQuiz = symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ?
                    controller.getOnlinePregnancySymptomQuiz() : controller.getOnlineGeneralSymptomQuiz();
            handler.post(() -> {
                if (isFinishing()) return;
                if (onlineQuiz != null) {
                    //All went good use the online copy
                    if (symptomQuiz.isEmpty()) {
                        showLoadingScreen(false, "");
                        showDisclaimerScreen();
                    }
                    // Swapping the list mid-quiz would drop answers held in the current
                    // SymptomModel objects and could shift the indices the counter points at.
                    if (currentView != CurrentView.QUIZ) {
                        symptomQuiz = onlineQuiz;
                    }
                } else if (symptomQuiz.isEmpty()) {
                    //no previous offline and no online version
                    tvMessage.setText(R.string.something_went_wrong);
                    // With neither copy available the loading message becomes an error and a retry
                    // button appears. Retrying hides the button, shows the loading screen again
                    // and calls loadOnlineQuiz anew.
                    buttonRetry.setVisibility(View.VISIBLE);
                    buttonRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonRetry.setVisibility(View.GONE);
                            showLoadingScreen(true, getString(symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ? R.string.loading_pregnancy_tool : R.string.loading_symptom_checker_tool));
                            loadOnlineQuiz();
                        }
                    });
                }
            });
        });
        executorService.shutdown();
    }

    private void loadOfflineQuiz() {
        showLoadingScreen(true, getString(symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ? R.string.loading_pregnancy_tool : R.string.loading_symptom_checker_tool));
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            // controller is assigned here before the post below, so the main-thread code that uses
            // it runs after the assignment.
            controller = new SymptomCheckerController(SymptomChecker.this);
            symptomQuiz = symptomCheckerType == SymptomCheckerType.PREGNANCY_CHECKER ?
                    controller.getOfflinePregnancySymptomQuiz() : controller.getOfflineGeneralSymptomQuz();
            handler.post(() -> {
                if (isFinishing()) return;
                doCreate();
                if (!symptomQuiz.isEmpty()) {
                    showLoadingScreen(false, "");
                    showDisclaimerScreen();
                }
                // The online fetch starts whether or not a stored quiz was found.
                loadOnlineQuiz();
            });
        });
        executorService.shutdown();
    }


    /**
     * These base-class service and broadcast hooks take no action here.
     */
    @Override
    protected void onServiceConnected(dermservice dermService) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    /**
     * Picked once in onCreate from the Intent action and read wherever loading, titles, evaluation
     * and results branch by variant.
     */
    enum SymptomCheckerType {
        PREGNANCY_CHECKER, GENERAL
    }

    /**
     * Decides what the shared positive and negative buttons do on each press.
     */
    enum CurrentView {
        DISCLAIMER, RESULT, QUIZ
    }
}
