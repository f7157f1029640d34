package com.belletia.sonora.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Filter chip for one group in the chip row; tapping it makes that group the selected one.
@Composable
internal fun GroupChipItem(groups: List<String>, selectedGroup: MutableState<String>) = @Composable fun LazyItemScope.(index: Int) {
                            // Index comes from the lazy list, so it must stay within groups; an
                            // index past the end throws rather than showing an empty chip.
                            val g = groups[index]
                            // Exactly one chip shows as selected when group names are unique;
                            // duplicate names would light every matching chip.
                            val sel = selectedGroupOf(selectedGroup) == g
                            FilterChip(
                                selected = sel,
                                onClick = { selectGroup(g, selectedGroup) },
                                label = { groupChipLabel(g) },
                            )
                        }
