/** The second playable character (record type 29, GameScreen.altSprite). */
public class BossActor extends Player2 {
}
