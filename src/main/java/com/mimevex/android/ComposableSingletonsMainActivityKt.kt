/*
 * Holds a fixed set of composable lambdas. Each one is wrapped once by composableLambdaInstance
 * and kept in a val of a singleton object, so every reader of a property gets the same instance.
 * Each property pairs an integer group key with a block object. The result is cast to a function
 * type that takes a Composer and an Int bitmask of changed parameters, sometimes after a RowScope,
 * ColumnScope or LazyItemScope receiver. The whole object is set up on its first access, so all
 * wrappers are built together in declaration order and are never replaced afterwards.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambda instances used by MainActivity, keyed by their compose group keys. */
object `ComposableSingletons$MainActivityKt` {
    /**
     * The first argument is the group key. When the wrapper runs, it opens a restart group under
     * this key, so changing the number makes the runtime treat the content as new and drop
     * anything remembered inside it on the next composition. Passing false for tracked means the
     * wrapper does not record reads for invalidation when its block is swapped. That fits here,
     * because the block is fixed for as long as the object lives.
     */
    internal val `lambda$1100988333`: (Composer, Int) -> Unit = composableLambdaInstance(1100988333, false, ComposableSingletonsMainActivityKtLambda1100988333_1) as (Composer, Int) -> Unit
    /**
     * The RowScope receiver lets the block use Row-only modifiers such as weight and vertical
     * align. The function can only be called where a RowScope instance is at hand, and that
     * instance is passed as the first argument ahead of the Composer.
     */
    internal val `lambda$104626741`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(104626741, false, ComposableSingletonsMainActivityKtLambda104626741_1) as (RowScope, Composer, Int) -> Unit
    /**
     * The as cast only checks that the wrapper is a three-argument function, which it always is
     * for this call. The RowScope, Composer and Int parameter types are erased at runtime, so a
     * receiver that does not match the block fails only when the function is invoked, not when the
     * object is set up.
     */
    internal val `lambda$1049910960`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1049910960, false, ComposableSingletonsMainActivityKtLambda1049910960_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1060665057`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1060665057, false, ComposableSingletonsMainActivityKtLambda1060665057_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1087988244`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1087988244, false, ComposableSingletonsMainActivityKtLambda1087988244_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1146348683`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1146348683, false, ComposableSingletonsMainActivityKtLambda1146348683_1) as (RowScope, Composer, Int) -> Unit
    /**
     * A property with no receiver takes just the Composer and the Int bitmask. It therefore fits
     * any slot typed as plain composable content with no parameters, and it can be passed around
     * like any other function value.
     */
    internal val `lambda$1175723607`: (Composer, Int) -> Unit = composableLambdaInstance(1175723607, false, ComposableSingletonsMainActivityKtLambda1175723607_1) as (Composer, Int) -> Unit
    internal val `lambda$1194047027`: (Composer, Int) -> Unit = composableLambdaInstance(1194047027, false, ComposableSingletonsMainActivityKtLambda1194047027_1) as (Composer, Int) -> Unit
    internal val `lambda$1210693272`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1210693272, false, ComposableSingletonsMainActivityKtLambda1210693272_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1229005266`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1229005266, false, ComposableSingletonsMainActivityKtLambda1229005266_1) as (RowScope, Composer, Int) -> Unit
    /**
     * The properties are internal, so only code in the same module can read them. Reading one
     * never builds a new wrapper, because the val is fixed once the object is set up.
     */
    internal val `lambda$1333376649`: (Composer, Int) -> Unit = composableLambdaInstance(1333376649, false, ComposableSingletonsMainActivityKtLambda1333376649_1) as (Composer, Int) -> Unit
    internal val `lambda$1361344655`: (Composer, Int) -> Unit = composableLambdaInstance(1361344655, false, ComposableSingletonsMainActivityKtLambda1361344655_1) as (Composer, Int) -> Unit
    internal val `lambda$1386959211`: (Composer, Int) -> Unit = composableLambdaInstance(1386959211, false, ComposableSingletonsMainActivityKtLambda1386959211_1) as (Composer, Int) -> Unit
    internal val `lambda$1419599658`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1419599658, false, ComposableSingletonsMainActivityKtLambda1419599658_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1452670258`: (Composer, Int) -> Unit = composableLambdaInstance(1452670258, false, ComposableSingletonsMainActivityKtLambda1452670258_1) as (Composer, Int) -> Unit
    /**
     * Each property holds exactly one instance. When it is passed as a parameter, it compares
     * equal to itself on every recomposition, which lets a receiving composable skip when its
     * other inputs are unchanged. A lambda rebuilt on each composition would not give that
     * equality.
     */
    internal val `lambda$154835552`: (Composer, Int) -> Unit = composableLambdaInstance(154835552, false, ComposableSingletonsMainActivityKtLambda154835552_1) as (Composer, Int) -> Unit
    internal val `lambda$1585720773`: (Composer, Int) -> Unit = composableLambdaInstance(1585720773, false, ComposableSingletonsMainActivityKtLambda1585720773_1) as (Composer, Int) -> Unit
    internal val `lambda$1604609830`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1604609830, false, ComposableSingletonsMainActivityKtLambda1604609830_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1685679159`: (Composer, Int) -> Unit = composableLambdaInstance(1685679159, false, ComposableSingletonsMainActivityKtLambda1685679159_1) as (Composer, Int) -> Unit
    internal val `lambda$1687338542`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1687338542, false, ComposableSingletonsMainActivityKtLambda1687338542_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1714478171`: (Composer, Int) -> Unit = composableLambdaInstance(1714478171, false, ComposableSingletonsMainActivityKtLambda1714478171_1) as (Composer, Int) -> Unit
    internal val `lambda$1726078538`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1726078538, false, ComposableSingletonsMainActivityKtLambda1726078538_1) as (RowScope, Composer, Int) -> Unit
    /**
     * The LazyItemScope receiver gives the block item-level modifiers such as fillParentMaxWidth
     * and fillParentMaxSize. That scope is only supplied inside a lazy list item, so this property
     * fits an item slot and no other kind of slot.
     */
    internal val `lambda$176804105`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(176804105, false, ComposableSingletonsMainActivityKtLambda176804105_1) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$186621911`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(186621911, false, ComposableSingletonsMainActivityKtLambda186621911_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1873604471`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1873604471, false, ComposableSingletonsMainActivityKtLambda1873604471_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1888775561`: (Composer, Int) -> Unit = composableLambdaInstance(1888775561, false, ComposableSingletonsMainActivityKtLambda1888775561_1) as (Composer, Int) -> Unit
    /**
     * As on the other lines, the key is written twice: once in the property name and once as the
     * first argument. Changing only one of them leaves a name that no longer shows the key the
     * group actually uses.
     */
    internal val `lambda$1969896062`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(1969896062, false, ComposableSingletonsMainActivityKtLambda1969896062_1) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$2048013113`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(2048013113, false, ComposableSingletonsMainActivityKtLambda2048013113_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$2096932009`: (Composer, Int) -> Unit = composableLambdaInstance(2096932009, false, ComposableSingletonsMainActivityKtLambda2096932009_1) as (Composer, Int) -> Unit
    internal val `lambda$2121699155`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(2121699155, false, ComposableSingletonsMainActivityKtLambda2121699155_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$247960950`: (Composer, Int) -> Unit = composableLambdaInstance(247960950, false, ComposableSingletonsMainActivityKtLambda247960950_1) as (Composer, Int) -> Unit
    internal val `lambda$259195961`: (Composer, Int) -> Unit = composableLambdaInstance(259195961, false, ComposableSingletonsMainActivityKtLambda259195961_1) as (Composer, Int) -> Unit
    /**
     * The Int parameter is the changed bitmask the runtime uses for skipping. A direct caller that
     * knows nothing about its arguments passes 0, which makes the block evaluate every argument
     * rather than assume any is unchanged.
     */
    internal val `lambda$283107201`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(283107201, false, ComposableSingletonsMainActivityKtLambda283107201_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$321343026`: (Composer, Int) -> Unit = composableLambdaInstance(321343026, false, ComposableSingletonsMainActivityKtLambda321343026_1) as (Composer, Int) -> Unit
    internal val `lambda$335698447`: (Composer, Int) -> Unit = composableLambdaInstance(335698447, false, ComposableSingletonsMainActivityKtLambda335698447_1) as (Composer, Int) -> Unit
    internal val `lambda$346970803`: (Composer, Int) -> Unit = composableLambdaInstance(346970803, false, ComposableSingletonsMainActivityKtLambda346970803_1) as (Composer, Int) -> Unit
    internal val `lambda$348820838`: (Composer, Int) -> Unit = composableLambdaInstance(348820838, false, ComposableSingletonsMainActivityKtLambda348820838_1) as (Composer, Int) -> Unit
    /**
     * The ColumnScope receiver gives the block Column-only modifiers such as weight and horizontal
     * align. As with the RowScope entries, the scope instance must be supplied by the caller,
     * ahead of the Composer and the bitmask.
     */
    internal val `lambda$382026302`: (ColumnScope, Composer, Int) -> Unit = composableLambdaInstance(382026302, false, ComposableSingletonsMainActivityKtLambda382026302_1) as (ColumnScope, Composer, Int) -> Unit
    internal val `lambda$475657237`: (Composer, Int) -> Unit = composableLambdaInstance(475657237, false, ComposableSingletonsMainActivityKtLambda475657237_1) as (Composer, Int) -> Unit
    internal val `lambda$496813103`: (Composer, Int) -> Unit = composableLambdaInstance(496813103, false, ComposableSingletonsMainActivityKtLambda496813103_1) as (Composer, Int) -> Unit
    internal val `lambda$512732774`: (Composer, Int) -> Unit = composableLambdaInstance(512732774, false, ComposableSingletonsMainActivityKtLambda512732774_1) as (Composer, Int) -> Unit
    internal val `lambda$53506034`: (Composer, Int) -> Unit = composableLambdaInstance(53506034, false, ComposableSingletonsMainActivityKtLambda53506034_1) as (Composer, Int) -> Unit
    internal val `lambda$536979841`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(536979841, false, ComposableSingletonsMainActivityKtLambda536979841_1) as (RowScope, Composer, Int) -> Unit
    /**
     * Scope receivers of the same type can sit next to each other with different keys. Each key
     * produces a separate restart group, so state remembered in one block never mixes with state
     * in another, even when the two are composed side by side.
     */
    internal val `lambda$545004763`: (ColumnScope, Composer, Int) -> Unit = composableLambdaInstance(545004763, false, ComposableSingletonsMainActivityKtLambda545004763_1) as (ColumnScope, Composer, Int) -> Unit
    internal val `lambda$551170077`: (ColumnScope, Composer, Int) -> Unit = composableLambdaInstance(551170077, false, ComposableSingletonsMainActivityKtLambda551170077_1) as (ColumnScope, Composer, Int) -> Unit
    internal val `lambda$578621176`: (Composer, Int) -> Unit = composableLambdaInstance(578621176, false, ComposableSingletonsMainActivityKtLambda578621176_1) as (Composer, Int) -> Unit
    /**
     * Two LazyItemScope entries can sit on consecutive lines with different keys and blocks. Their
     * identity comes only from the key and the block reference, not from their position in this
     * object.
     */
    internal val `lambda$711020538`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(711020538, false, ComposableSingletonsMainActivityKtLambda711020538_1) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$752146695`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(752146695, false, ComposableSingletonsMainActivityKtLambda752146695_1) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$790778556`: (Composer, Int) -> Unit = composableLambdaInstance(790778556, false, ComposableSingletonsMainActivityKtLambda790778556_1) as (Composer, Int) -> Unit
    internal val `lambda$838002097`: (ColumnScope, Composer, Int) -> Unit = composableLambdaInstance(838002097, false, ComposableSingletonsMainActivityKtLambda838002097_1) as (ColumnScope, Composer, Int) -> Unit
    internal val `lambda$884636855`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(884636855, false, ComposableSingletonsMainActivityKtLambda884636855_1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$885734251`: (Composer, Int) -> Unit = composableLambdaInstance(885734251, false, ComposableSingletonsMainActivityKtLambda885734251_1) as (Composer, Int) -> Unit
    internal val `lambda$918844469`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(918844469, false, ComposableSingletonsMainActivityKtLambda918844469_1) as (RowScope, Composer, Int) -> Unit
    /**
     * Negative keys are written in the property name with a leading underscore instead of the
     * minus sign. Here key -1131578234 appears as _1131578234, so a name maps back to its key by
     * turning that underscore into a minus. From this line on, the block objects carry a running
     * number instead of their key, so the pairing of key and block is visible only on each line
     * itself.
     */
    internal val `lambda$_1131578234`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1131578234, false, ComposableSingletonsMainActivityKt2) as (RowScope, Composer, Int) -> Unit
    /**
     * When changing a key, change the property name and the first argument together and leave the
     * block reference alone. The number in the block name bears no fixed relation to the key: this
     * key is -1373272294 but its block is numbered 9.
     */
    internal val `lambda$_1373272294`: (Composer, Int) -> Unit = composableLambdaInstance(-1373272294, false, ComposableSingletonsMainActivityKt9) as (Composer, Int) -> Unit
    internal val `lambda$_1567887007`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1567887007, false, ComposableSingletonsMainActivityKt13) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1148616796`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1148616796, false, ComposableSingletonsMainActivityKt3) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1596964118`: (Composer, Int) -> Unit = composableLambdaInstance(-1596964118, false, ComposableSingletonsMainActivityKt14) as (Composer, Int) -> Unit
    internal val `lambda$_1259359617`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1259359617, false, ComposableSingletonsMainActivityKt4) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1262369577`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1262369577, false, ComposableSingletonsMainActivityKt5) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1390355864`: (Composer, Int) -> Unit = composableLambdaInstance(-1390355864, false, ComposableSingletonsMainActivityKt10) as (Composer, Int) -> Unit
    internal val `lambda$_1658699086`: (Composer, Int) -> Unit = composableLambdaInstance(-1658699086, false, ComposableSingletonsMainActivityKt15) as (Composer, Int) -> Unit
    /**
     * This LazyItemScope entry follows the same rules as the positive-key ones above. The sign of
     * the key has no effect on the lambda's type or its behaviour, only on how the name is
     * spelled.
     */
    internal val `lambda$_1703368947`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(-1703368947, false, ComposableSingletonsMainActivityKt17) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$_1745506143`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1745506143, false, ComposableSingletonsMainActivityKt18) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1349278848`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1349278848, false, ComposableSingletonsMainActivityKt6) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1358191849`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1358191849, false, ComposableSingletonsMainActivityKt7) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1471849154`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1471849154, false, ComposableSingletonsMainActivityKt11) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1772601601`: (Composer, Int) -> Unit = composableLambdaInstance(-1772601601, false, ComposableSingletonsMainActivityKt21) as (Composer, Int) -> Unit
    internal val `lambda$_1767753335`: (Composer, Int) -> Unit = composableLambdaInstance(-1767753335, false, ComposableSingletonsMainActivityKt19) as (Composer, Int) -> Unit
    internal val `lambda$_1767858536`: (Composer, Int) -> Unit = composableLambdaInstance(-1767858536, false, ComposableSingletonsMainActivityKt20) as (Composer, Int) -> Unit
    internal val `lambda$_1838964320`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1838964320, false, ComposableSingletonsMainActivityKt22) as (RowScope, Composer, Int) -> Unit
    /**
     * Block numbers do not follow declaration order: this line uses block 1 while the line above
     * it uses block 22. The JVM runs the initialisers top to bottom, so object setup order follows
     * the lines, not the block numbers.
     */
    internal val `lambda$_1002807639`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1002807639, false, ComposableSingletonsMainActivityKt1) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_184064550`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-184064550, false, ComposableSingletonsMainActivityKt23) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1847562824`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1847562824, false, ComposableSingletonsMainActivityKt24) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1885923849`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1885923849, false, ComposableSingletonsMainActivityKt25) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_2024277718`: (Composer, Int) -> Unit = composableLambdaInstance(-2024277718, false, ComposableSingletonsMainActivityKt27) as (Composer, Int) -> Unit
    internal val `lambda$_2032973052`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-2032973052, false, ComposableSingletonsMainActivityKt28) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1364610094`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1364610094, false, ComposableSingletonsMainActivityKt8) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_193245700`: (Composer, Int) -> Unit = composableLambdaInstance(-193245700, false, ComposableSingletonsMainActivityKt26) as (Composer, Int) -> Unit
    internal val `lambda$_2045099466`: (Composer, Int) -> Unit = composableLambdaInstance(-2045099466, false, ComposableSingletonsMainActivityKt29) as (Composer, Int) -> Unit
    internal val `lambda$_2112647244`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-2112647244, false, ComposableSingletonsMainActivityKt30) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1546113610`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1546113610, false, ComposableSingletonsMainActivityKt12) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_243358422`: (Composer, Int) -> Unit = composableLambdaInstance(-243358422, false, ComposableSingletonsMainActivityKt33) as (Composer, Int) -> Unit
    /**
     * Initialisation of the object runs once, even if several threads touch it at the same moment,
     * because it follows the JVM rules for initialising a class. Every thread then reads the same
     * wrapper from a given property.
     */
    internal val `lambda$_251594271`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-251594271, false, ComposableSingletonsMainActivityKt34) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_221220522`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-221220522, false, ComposableSingletonsMainActivityKt31) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_293671058`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-293671058, false, ComposableSingletonsMainActivityKt35) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_309854158`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-309854158, false, ComposableSingletonsMainActivityKt36) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_343412743`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-343412743, false, ComposableSingletonsMainActivityKt37) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_383242095`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-383242095, false, ComposableSingletonsMainActivityKt38) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_421037268`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-421037268, false, ComposableSingletonsMainActivityKt39) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_461757057`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-461757057, false, ComposableSingletonsMainActivityKt40) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_496187122`: (Composer, Int) -> Unit = composableLambdaInstance(-496187122, false, ComposableSingletonsMainActivityKt41) as (Composer, Int) -> Unit
    /**
     * Creating a wrapper costs one allocation. All of them are built when the object is first
     * accessed, not when their own slot is first composed, so the first read of any single
     * property builds every wrapper in the object.
     */
    internal val `lambda$_53549361`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(-53549361, false, ComposableSingletonsMainActivityKt42) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$_717765993`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-717765993, false, ComposableSingletonsMainActivityKt43) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_760854563`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-760854563, false, ComposableSingletonsMainActivityKt44) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_808798127`: (Composer, Int) -> Unit = composableLambdaInstance(-808798127, false, ComposableSingletonsMainActivityKt45) as (Composer, Int) -> Unit
    internal val `lambda$_896279485`: (Composer, Int) -> Unit = composableLambdaInstance(-896279485, false, ComposableSingletonsMainActivityKt46) as (Composer, Int) -> Unit
    /**
     * This ColumnScope entry is built like the earlier ones. Its block is used through the
     * declared three-parameter function type, with the scope receiver first.
     */
    internal val `lambda$_915037492`: (ColumnScope, Composer, Int) -> Unit = composableLambdaInstance(-915037492, false, ComposableSingletonsMainActivityKt47) as (ColumnScope, Composer, Int) -> Unit
    internal val `lambda$_920174874`: (Composer, Int) -> Unit = composableLambdaInstance(-920174874, false, ComposableSingletonsMainActivityKt48) as (Composer, Int) -> Unit
    internal val `lambda$_934126038`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-934126038, false, ComposableSingletonsMainActivityKt49) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_950978506`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-950978506, false, ComposableSingletonsMainActivityKt50) as (RowScope, Composer, Int) -> Unit
    /**
     * This line, with block 52, is set up before the next line, with block 51. No property here
     * reads another, so swapping these two lines or renumbering them changes nothing a caller can
     * observe.
     */
    internal val `lambda$_970887591`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-970887591, false, ComposableSingletonsMainActivityKt52) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_965041259`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-965041259, false, ComposableSingletonsMainActivityKt51) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_979579976`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-979579976, false, ComposableSingletonsMainActivityKt53) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_169576116`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-169576116, false, ComposableSingletonsMainActivityKt16) as (RowScope, Composer, Int) -> Unit
    /**
     * Every key in the object is distinct, so each wrapper opens its group under its own key. A
     * new entry should take a key not already listed here, together with a matching name, receiver
     * type and cast.
     */
    internal val `lambda$_222693136`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(-222693136, false, ComposableSingletonsMainActivityKt32) as (LazyItemScope, Composer, Int) -> Unit
}
