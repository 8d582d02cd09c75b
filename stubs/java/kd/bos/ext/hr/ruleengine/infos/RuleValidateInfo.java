package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rule engine's result of a rule check: the messages of every failed check, in
 * the order found. The check passed when there are none.
 */
public class RuleValidateInfo {
    private final List<String> msgList = new ArrayList<>();

    public boolean isSuccess() {
        return msgList.isEmpty();
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void addMsg(String msg) {
        msgList.add(msg);
    }
}
