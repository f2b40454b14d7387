package spark64.uvlensandroidapplication.HelperClasses;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

/**
 * UVLensUser
 *
 * User data stored in the Firebase database
 */

@IgnoreExtraProperties
public class UVLensUser {

    /**
     * Firebase maps public fields and getter/setter pairs by name. Renaming any of them changes
     * the database key.
     */
    public String username;
    public String email;

    public boolean accepted_privacy;
    public boolean show_uv_index;//true means show, false means hide

    public boolean temp_in_fahrenheit;

    /**
     * This is stored under "quizResults", the name taken from the getter and setter.
     */
    private HashMap<String, Integer> quizAnswers;

    //a public no-arg constructor is required
    public UVLensUser() {}

    /**
     * The other flags start false and the quiz results start null.
     */
    public UVLensUser(String username, String email){
        this.username = username;
        this.email = email;
    }

    public HashMap<String, Integer> getQuizResults() {
        return quizAnswers;
    }
    public void setQuizResults(HashMap<String, Integer> quizResults) {
        quizAnswers = quizResults;
    }
}
