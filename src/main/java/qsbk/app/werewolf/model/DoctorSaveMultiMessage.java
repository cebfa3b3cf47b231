package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 女巫救人 with several seats killed: dead maps each killed seat to 1 when the witch may not
 * save it (herself), else 0.
 */
public class DoctorSaveMultiMessage extends CountDownMessage {
    @JsonProperty("d")
    public Map<Integer, Integer> dead;

    /**
     * The killed seats in ascending order, or null without a map.
     */
    @JsonIgnore
    public List<Integer> getPlayerNumbers() {
        if (dead == null) return null;
        List<Integer> numbers = new ArrayList<>(dead.keySet());
        Collections.sort(numbers);
        return numbers;
    }

    @JsonIgnore
    public boolean isUnableSaveSelf(int number) {
        Integer flag = dead != null ? dead.get(number) : null;
        return flag != null && flag == 1;
    }
}
