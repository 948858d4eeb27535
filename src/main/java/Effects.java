/** An actor with health (record types 13/16/32/43/53/60/62/63/69 and the player family). */
public class Effects extends Actor {
	public int health, maxHealth, hurtTimer, linkId;

	void tick() {
		if (hurtTimer > 0) {
			hurtTimer -= GameCanvas.frameTime;
		}
	}

	void reset() {
		super.reset();
		health = maxHealth;
		hurtTimer = 0;
	}

	/** The Actor block, then health (short). */
	int save(byte[] b, int o) {
		o = super.save(b, o);
		GameCanvas.writeShort(b, o, health);
		return o + 2;
	}

	int load(byte[] b, int o) {
		o = super.load(b, o);
		health = GameCanvas.readShort(b, o);
		return o + 2;
	}
}
