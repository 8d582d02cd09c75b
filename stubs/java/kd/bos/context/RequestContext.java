package kd.bos.context;

/**
 * Stand-in for the platform's request context: the current user, org, tenant, account, language
 * and client path of the running request. The host (here the example or a test) sets them.
 */
public class RequestContext {
    /**
     * This stub keeps one context for all threads; the platform keeps one per request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId = "";
    private String accountId = "";
    private String lang = "zh_CN";
    private String clientFullContextPath = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }
}
