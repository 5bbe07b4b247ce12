package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.ItvContext;

/**
 * 单个节目的点播鉴权: the user's program authorisation, read for one program.
 */
public class EpgAuthenticateRequest extends ProgramAuthenticate {

	public String programId;

	public EpgAuthenticateRequest(String programId) {
		super(ItvContext.getToken());
		this.programId = programId;
	}

	/**
	 * True when every channel is authorised, or when the program's own entry ("Result|PlayStatus|EndTs") allows it.
	 */
	public boolean isAuthPlay() {
		if (Boolean.TRUE.equals(auths.get(ALL_CHANNEL_AUTH))) {
			return true;
		}
		Object auth = auths.get(programId);
		return auth != null && String.valueOf(auth).startsWith("true|");
	}
}
