/** The second playable character (record type 29, GameScreen.secondPlayer). */
public class BossActor extends Player2 {
}
