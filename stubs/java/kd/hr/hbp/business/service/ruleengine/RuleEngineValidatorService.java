package kd.hr.hbp.business.service.ruleengine;

import java.util.regex.Pattern;

/**
 * Stand-in for the platform's rule-engine checks: a scene number starts with a letter and goes on
 * with letters, digits and underscores, as the rule engine names its knowledge bases after it.
 */
public class RuleEngineValidatorService {
    private static final Pattern SCENE_NUMBER = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    private RuleEngineValidatorService() {
    }

    public static boolean validateSceneNumber(String number) {
        return number != null && SCENE_NUMBER.matcher(number).matches();
    }
}
