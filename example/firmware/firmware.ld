/* Linker script of the sample firmware: flash at 0x00000000, RAM at 0x20000000. */
MEMORY
{
	FLASH (rx)  : ORIGIN = 0x00000000, LENGTH = 64K
	RAM   (rwx) : ORIGIN = 0x20000000, LENGTH = 16K
}

ENTRY(Reset_Handler)

SECTIONS
{
	.text :
	{
		KEEP(*(.vectors))
		*(.text*)
		*(.rodata*)
	} > FLASH

	.data :
	{
		*(.data*)
	} > RAM AT > FLASH

	_stack_top = ORIGIN(RAM) + LENGTH(RAM);
}
